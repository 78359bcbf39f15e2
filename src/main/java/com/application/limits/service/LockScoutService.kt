/*
 * Runs as a foreground service that polls every 500 ms for the app in front and covers it with a
 * LimitFloatWindow when a limited app is newly opened or its running record's end time has passed.
 * onCreate posts the foreground notification and starts polling(), which asks strategy() for 0
 * (keep polling), 1 (first open of a limited app) or 2 (time used up). In branches 1 and 2 the
 * loop is restarted only through the window's callback. strategy() keeps the last foreground
 * package and the one-minute warning flag between ticks. onStartCommand drives the other overlays
 * and the permission-check loop through the same main-thread handler, and onDestroy clears that
 * handler and removes every overlay.
 */
package com.application.limits.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat

import com.application.limits.R
import com.application.limits.entity.RecordStatus
import com.application.limits.floatwindow.AnimRevealFloatView
import com.application.limits.floatwindow.FloatPermissionDetectView
import com.application.limits.floatwindow.FloatWindowParamManager
import com.application.limits.floatwindow.FollowTouchView
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.RomUtils
import com.application.limits.utils.ToastUtil
import com.application.limits.utils.UsageUtils
import com.blankj.utilcode.util.AppUtils
import com.google.common.base.Strings

import kotlin.random.Random

class LockScoutService : Service() {

    /**
     * Holds at most one limit overlay; showLimitWindow removes the old one before it adds a new
     * one.
     */
    private var mLimitFloatWindow: LimitFloatWindow? = null
    private var mFloatPermissionDetectView: FloatPermissionDetectView? = null
    private var mFollowTouchView: FollowTouchView? = null
    private var animRevealFloatView: AnimRevealFloatView? = null
    /**
     * Makes the one-minute warning fire once per foreground session; strategy() resets it whenever
     * the top package changes.
     */
    private var lastOneMinutesAlert = false

    companion object {
        const val MANAGER_NOTIFICATION_ID = 4097
        private const val NOTIFICATION_CHANNEL_ID = "FloatWindowService"

        const val ACTION_KILL = "action_kill"
        const val ACTION_INPUT = "action_input"
        const val ACTION_ANIM = "action_anim"
        const val ACTION_FOLLOW_TOUCH = "action_follow_touch"
        const val ACTION_CHECK_PERMISSION_AND_TRY_ADD = "action_check_permission_and_try_add"
        const val ACTION_FULL_SCREEN_TOUCH_ABLE = "action_full_screen_touch_able"
        const val ACTION_FULL_SCREEN_TOUCH_DISABLE = "action_full_screen_touch_disable"
        const val ACTION_NOT_FULL_SCREEN_TOUCH_ABLE = "action_not_full_screen_touch_able"
        const val ACTION_NOT_FULL_SCREEN_TOUCH_DISABLE = "action_not_full_screen_touch_disable"

        /**
         * The message code for the permission retry loop in mHandler; the same code is used to
         * cancel pending retries.
         */
        const val HANDLER_DETECT_PERMISSION = 8193
        const val TAG = "FloatWindowService"
    }

    /**
     * Bound to the main looper, so the polling ticks, the permission checks and the overlay calls
     * all run on the UI thread in order.
     */
    internal val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HANDLER_DETECT_PERMISSION -> {
                    if (FloatWindowParamManager.checkPermission(applicationContext)) {
                        //悬浮窗权限检查成功
                        if (RomUtils.isVivoRom() && AppUtils.isAppForeground()) {
                            // 在App没有处于前台状态时才去检查悬浮窗权限
                            Log.e(TAG, "悬浮窗权限检查成功，但App处于前台状态，特殊机型会允许App获取权限，特殊机型就是指Vivo这个沙雕")
                            // On ROMs matched by isVivoRom(), a passed check is not trusted while
                            // the app is in the foreground, so it is retried every 500 ms until
                            // the app leaves the foreground.
                            mHandler.sendEmptyMessageDelayed(HANDLER_DETECT_PERMISSION, 500L)
                            return
                        }
                        // Drops any other queued checks, for example from a second
                        // ACTION_CHECK_PERMISSION_AND_TRY_ADD, so the detect window is shown once
                        // per grant.
                        removeMessages(HANDLER_DETECT_PERMISSION)
                        Log.e(TAG, "悬浮窗权限检查成功")
                        showFloatPermissionWindow()
                    } else {
                        //悬浮窗权限检查失败，500ms后再发起一次检查
                        Log.e(TAG, "悬浮窗权限检查失败")
                        mHandler.sendEmptyMessageDelayed(HANDLER_DETECT_PERMISSION, 500L)
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        addForegroundNotification()
        Log.d("DEBUG_TAG", "Service started")
        // Starts the self-rescheduling loop; onDestroy ends it by clearing mHandler.
        polling()
    }

    private fun suffix(): String {
        var c = ""
        for (i in 1..Random.nextInt(5, 100)) {
            c += '-'
        }
        return c
    }

    /**
     * Starts empty, so the first non-ignored package seen counts as a fresh open.
     */
    private var lastRunningPackageName = ""

    internal fun polling() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) TODO("VERSION.SDK_INT < LOLLIPOP_MR1")

        val topPackageName = UsageUtils.getTopPackageName(this.applicationContext)

        Log.d("DEBUG_TAG", topPackageName)
        val strategy = strategy(topPackageName)
        when (strategy) {
            // Only this branch reschedules directly; branches 1 and 2 pause polling until the
            // limit window invokes its callback.
            0 -> mHandler.postDelayed({ polling() }, 500)
            1 -> showLimitWindow(callback = {
                mHandler.postDelayed({ polling() }, 500)
            })
            2 -> {
                val app = LimitStorageUtils.queryLimitedApp(applicationContext, topPackageName)
                // extend is true only here; forceExit comes from the stored limit for this
                // package.
                showLimitWindow(true, app!!.forceExit, callback = {
                    mHandler.postDelayed({ polling() }, 500)
                })
            }
        }

    }

    /**
     * Returns 0 to keep polling, 1 to show the initial limit window, or 2 to show the expired
     * window with extend set.
     */
    private fun strategy(topPackageName: String): Int {

        val firstTimeOpen = lastRunningPackageName != topPackageName
        // Ignored packages return before lastRunningPackageName is updated. So limited app A, then
        // an ignored package, then A again is not seen as a new open of A.
        if (LimitStorageUtils.isIgnoredPackage(topPackageName)) {
            return 0
        }
        if (firstTimeOpen) {
            lastRunningPackageName = topPackageName
            lastOneMinutesAlert = false
            // Ends the previous app's running record on each switch, so getRunningRecord below
            // only sees a record started after this open.
            LimitStorageUtils.terminateRunningRecord(applicationContext)
        }

        val limitedApp = LimitStorageUtils.queryLimitedApp(applicationContext, topPackageName)
        if (limitedApp == null || !limitedApp.enabled) {
            return 0
        }

        // A limited app is reported once per switch; later ticks for the same package fall through
        // to the record checks.
        if (firstTimeOpen) {
            return 1
        }

        val record = LimitStorageUtils.getRunningRecord(applicationContext)
        val now = System.currentTimeMillis()

        if (record == null) return 0
        if (record.status == RecordStatus.Ended) return 0

        // Warns once when less than 60000 ms remain. With endTime = now + 30000 the warning fires,
        // the check below fails, and 0 is returned.
        if (!lastOneMinutesAlert && record.endTime!! < now + 60000) {
            ToastUtil.showInfoLong("还剩 1 分钟", applicationContext)
            lastOneMinutesAlert = true
            val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if(vibrator.hasVibrator()) {
                vibrator.vibrate(500)
            }
        }

        // Only a passed end time escalates to 2. A record that is missing or Ended keeps returning
        // 0.
        if (record.endTime!! < now) {
            return 2
        }
        return 0
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or action becomes empty and falls through to the no-op branch.
        when (Strings.nullToEmpty(intent?.action)) {
            // isVivoRom() ROMs get a 1000 ms delay before the first check; other ROMs check at
            // once, and both then retry every 500 ms through mHandler.
            ACTION_CHECK_PERMISSION_AND_TRY_ADD -> {
                if (RomUtils.isVivoRom()) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_DETECT_PERMISSION, 1000)
                } else {
                    mHandler.sendEmptyMessage(HANDLER_DETECT_PERMISSION)
                }
            }
            ACTION_FOLLOW_TOUCH -> showFollowTouch()
            ACTION_ANIM -> showAnimWindow()
            ACTION_KILL -> stopSelf()
            else -> {
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restarts the notification and polling.
        return START_STICKY
    }

    private fun showFollowTouch() {
        // Removing the previous view first keeps only one follow-touch overlay on screen.
        dismissFollowTouch()

        mFollowTouchView = FollowTouchView(this)
        mFollowTouchView!!.show()
    }

    private fun dismissFollowTouch() {
        mFollowTouchView?.let {
            it.remove()
            mFollowTouchView = null
        }
    }

    private fun showAnimWindow() {
        // Same replace-then-show pattern as showFollowTouch, so repeated ACTION_ANIM starts never
        // stack overlays.
        dismissAnimRevealFloatView()

        animRevealFloatView = AnimRevealFloatView(this)
        animRevealFloatView!!.show()
    }

    override fun onDestroy() {
        // Clearing the handler first stops both the polling loop and any pending permission checks
        // before the overlays are removed.
        mHandler.removeCallbacksAndMessages(null)
        if (mLimitFloatWindow != null) {
            mLimitFloatWindow!!.remove()
            mLimitFloatWindow = null
        }
        if (mFloatPermissionDetectView != null) {
            mFloatPermissionDetectView!!.remove()
            mFloatPermissionDetectView = null
        }

        dismissAnimRevealFloatView()
        dismissFollowTouch()
        super.onDestroy()
    }

    private fun dismissAnimRevealFloatView() {
        animRevealFloatView?.let {
            it.remove()
            animRevealFloatView = null
        }
    }

    /**
     * Locks on the service instance; the old detect view is removed before a new one is added on
     * the application context.
     */
    @Synchronized
    private fun showFloatPermissionWindow() {
        if (mFloatPermissionDetectView != null) {
            mFloatPermissionDetectView!!.remove()
            mFloatPermissionDetectView = null
        }
        mFloatPermissionDetectView = FloatPermissionDetectView(applicationContext)
        mFloatPermissionDetectView!!.show()
    }

    private fun showLimitWindow(extend:Boolean = false, force:Boolean = false, callback: () -> Any) {
        mLimitFloatWindow?.let {
            it.remove()
            mLimitFloatWindow = null
        }
        mLimitFloatWindow = LimitFloatWindow(applicationContext, extend, force, callback)
        mLimitFloatWindow!!.show()
    }

    /**
     * Runs from onCreate so the service is in the foreground before polling shows any overlay.
     */
    private fun addForegroundNotification() {
        //notification

        createNotificationChannel()
        val contentTitle = applicationContext.getString(R.string.notification_bar_title)
        val contentText = applicationContext.getString(R.string.notification_bar_prompt)
        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        val intent = getStartAppIntent(applicationContext)
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses
        // request code 0 and refreshes the stored intent.
        builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(false)
        val notification = builder.build()
        startForeground(MANAGER_NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {

        // 创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Name"
            val description = "Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            mChannel.description = description
            mChannel.setShowBadge(false)
            // 注册通道
            val mNotificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
            mNotificationManager?.createNotificationChannel(mChannel)
        }

    }

    private fun getStartAppIntent(context: Context): Intent? {
        val launchIntent = context.packageManager
                .getLaunchIntentForPackage(AppUtils.getAppPackageName())
        // NEW_TASK is needed because the activity is started from outside an activity context; the
        // flags are skipped when no launch intent exists.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return launchIntent
    }

}
