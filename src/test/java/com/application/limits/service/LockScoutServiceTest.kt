package com.application.limits.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.application.limits.R
import com.application.limits.addUsageEvent
import com.application.limits.app
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.view.MainActivity

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LockScoutServiceTest.MuteAudioManager::class])
class LockScoutServiceTest {

    /** Keeps the mute state that the host's AudioManager would apply. */
    @Implements(AudioManager::class)
    class MuteAudioManager : ShadowAudioManager() {
        @Implementation
        fun adjustSuggestedStreamVolume(direction: Int, streamType: Int, flags: Int) {
            setIsStreamMute(streamType, direction == AudioManager.ADJUST_MUTE)
        }
    }

    private val alpha = "com.example.alpha"
    private var eventTime = System.currentTimeMillis() - 60000
    private lateinit var controller: ServiceController<LockScoutService>

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        QuickUtils.agreeProtocol(app)
        LimitStorageUtils.saveLimitedAppList(app, listOf(LimitedApp(alpha, true, false)))
    }

    /** Starts the app as Android does; MainActivity starts the service. */
    private fun startApp(): LockScoutService {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = Robolectric.buildService(LockScoutService::class.java, shadowOf(app).nextStartedService)
        return controller.create().startCommand(0, 1).get()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun toFront(packageName: String) {
        addUsageEvent(packageName, eventTime++)
        idle(500)
    }

    /** The service's float windows, without the activity's. */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun click(id: Int) {
        windows().last().findViewById<View>(id).performClick()
        idle()
    }

    private fun muted() = app.getSystemService(AudioManager::class.java).isStreamMute(AudioManager.STREAM_MUSIC)

    private fun minutesLeft() = (LimitStorageUtils.getRunningRecord(app)!!.endTime!! - System.currentTimeMillis()) / 60000.0

    private fun wentHome() = shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME)

    private fun endIn(ms: Long) {
        val record = LimitStorageUtils.getRunningRecord(app)!!
        record.endTime = System.currentTimeMillis() + ms
        LimitStorageUtils.setRunningRecord(app, record)
        idle(500)
    }

    @Test
    fun limitedAppInFrontGetsTheQuotaWindow() {
        val notification = shadowOf(startApp()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_bar_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_bar_prompt), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        toFront(alpha)
        assertEquals(1, windows().size)
        assertTrue(muted())
        click(R.id.tv_limit_15)
        assertTrue(windows().isEmpty())
        assertFalse(muted())
        assertEquals(alpha, LimitStorageUtils.getRunningRecord(app)!!.packageName)
        assertEquals(15.0, minutesLeft(), 0.1)

        // A pass through an ignored package keeps the record; another app ends it.
        toFront("com.android.systemui")
        toFront(alpha)
        assertTrue(windows().isEmpty())
        assertEquals(RecordStatus.Running, LimitStorageUtils.getRunningRecord(app)!!.status)
        toFront("com.android.launcher3")
        assertEquals(RecordStatus.Ended, LimitStorageUtils.getRunningRecord(app)!!.status)

        toFront(alpha)
        click(R.id.btn_cancel)
        assertTrue(windows().isEmpty() && wentHome())
    }

    @Test
    fun typedMinutesAreCheckedBeforeTheyAreAllowed() {
        startApp()
        toFront(alpha)
        for ((typed, toast) in listOf("" to "请手动输入或选择一个时段", "0" to "时间不可为 0 哦", "400" to "最长不可超过 6 小时", "20" to "")) {
            windows().last().findViewById<TextView>(R.id.et_input_time).text = typed
            click(R.id.btn_confirm)
            assertEquals(toast.isNotEmpty(), toast == ShadowToast.getTextOfLatestToast() && windows().size == 1 && muted())
        }
        assertEquals(20.0, minutesLeft(), 0.1)
    }

    @Test
    fun theEndWarnsOnceThenOffersMoreTimeOrForcesExit() {
        startApp()
        toFront(alpha)
        click(R.id.tv_limit_5)
        endIn(45000)
        endIn(40000)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("还剩 1 分钟", ShadowToast.getTextOfLatestToast())
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        endIn(-1000)
        val window = windows().single()
        assertEquals(app.getString(R.string.limit_confirm_title_overtime), window.findViewById<TextView>(R.id.confirm_title).text)
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.confirm_desc).visibility)
        click(R.id.tv_limit_5)
        assertEquals(5.0, minutesLeft(), 0.1)

        LimitStorageUtils.updateLimitedApp(app, alpha) { it.forceExit = true }
        endIn(-1000)
        assertNull(windows().single().findViewById<View>(R.id.tv_limit_5))
        click(R.id.btn_cancel)
        assertTrue(windows().isEmpty() && wentHome())
    }

    @Test
    fun withoutOverlayPermissionTheServiceWaitsForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        startApp()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        idle(2000)
        assertTrue(windows().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        idle(2000)
        val detectView = windows().single() as TextView
        assertEquals("悬浮窗权限已开启", detectView.text)
        detectView.performClick()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun followTouchAnimAndKillActions() {
        val service = startApp()
        service.onStartCommand(Intent(LockScoutService.ACTION_FOLLOW_TOUCH), 0, 2)
        val follow = windows().single()
        follow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300f, 400f, 0))
        val params = follow.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(300 - follow.width / 2, 400 - follow.height / 2), listOf(params.x, params.y))

        service.onStartCommand(Intent(LockScoutService.ACTION_ANIM), 0, 3)
        idle()
        assertEquals(2, windows().size)
        windows().last().performClick()
        assertEquals(listOf(follow), windows())

        // A sticky restart hands in no intent.
        (service as Service).onStartCommand(null, 0, 4)
        service.onStartCommand(Intent(LockScoutService.ACTION_KILL), 0, 5)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        toFront(alpha)
        assertTrue(windows().isEmpty())
    }
}
