/*
 * Shows an overlay that either forces the user out of the foreground app or asks how long to allow
 * it, muting media audio while it is open. The constructor picks the layout: the force layout
 * offers only a cancel button, and the other sends confirm, cancel and three preset durations to
 * onClick. A chosen duration passes through setLimitRecord into LimitStorageUtils as the running
 * record. The window is then removed, audio is unmuted and the callback runs.
 */
package com.application.limits.service

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.TextView

import com.application.limits.R
import com.application.limits.entity.LimitRecord
import com.application.limits.floatwindow.AbsFloatBase
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.UsageUtils

class LimitFloatWindow(context: Context?, extend: Boolean, force: Boolean, callback: () -> Any)
    : AbsFloatBase(context!!), View.OnClickListener {

    /**
     * In extend mode the title and description change, and setLimitRecord adds time to the stored
     * record instead of creating a new one.
     */
    var mExtendMode: Boolean = extend
    var mCallback: (() -> Any)? = callback

    init {
        // 将媒体音量静音
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Muting only happens on API 23 and later, and the same check guards each unmute.
            setBackgroundMute(true)
        }
        mViewMode = 1
        if (force) {
            inflate(R.layout.float_limit_force_exit)
            findView<TextView>(R.id.btn_cancel)?.let {
                it.setOnClickListener {
                    // Force mode gives no way to keep using the app: it goes home, closes the
                    // window, restores audio and notifies the caller directly.
                    goHome()
                    remove()
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        setBackgroundMute(false)
                    }
                    callback()
                }
            }
        } else {
            inflate(R.layout.float_limit_extendable)
            requestFocus(true)
            if (mExtendMode) {
                findView<TextView>(R.id.confirm_title)?.text = mContext.getString(R.string.limit_confirm_title_overtime)
                findView<TextView>(R.id.confirm_desc)?.visibility = View.VISIBLE
            }
            findView<TextView>(R.id.btn_confirm)?.setOnClickListener(this)
            findView<TextView>(R.id.btn_cancel)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_5)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_15)?.setOnClickListener(this)
            findView<TextView>(R.id.tv_limit_30)?.setOnClickListener(this)
        }
    }

    /**
     * 设置限制记录
     */
    fun setLimitRecord(timeQuota: Int) { //比如返回 5，就是5分钟
        // Minutes become milliseconds, e.g. 15 gives 15 * 60 * 1000 = 900000.
        val record = if (mExtendMode) {
            val old = LimitStorageUtils.getRunningRecord(mContext)
            // Extend mode expects a running record to exist already, and a null from storage
            // throws here.
            old!!.addTimeQuota(timeQuota * 60 * 1000)
            old
        } else {
            // A new record is keyed to whichever package is currently in the foreground.
            val pkg = UsageUtils.getTopPackageName(mContext)
            LimitRecord(pkg.toString(), timeQuota * 60 * 1000)
        }
        LimitStorageUtils.setRunningRecord(mContext, record)
    }

    private fun setBackgroundMute(mute: Boolean = true) {
        val audioMgr: AudioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mute) { audioMgr.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE, AudioManager.STREAM_MUSIC, 0) }
        else { audioMgr.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0) }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_confirm -> {
                // The "0" fallback applies only when the view is missing, so an empty field still
                // reaches the check below.
                val timeStr = findView<TextView>(R.id.et_input_time)?.text ?: "0"
                if (timeStr.isEmpty()) {
                    QuickUtils.showToast(mContext, "请手动输入或选择一个时段")
                    return
                }
                val inputTime = Integer.valueOf(timeStr.toString())
                if (inputTime == 0) {
                    QuickUtils.showToast(mContext, "时间不可为 0 哦")
                    return
                }
                // Accepted input is 1 to 360 minutes, that is up to six hours.
                if (inputTime > 360) {
                    QuickUtils.showToast(mContext, "最长不可超过 6 小时")
                    return
                }
                setLimitRecord(inputTime)
                remove()
            }
            R.id.btn_cancel -> {
                goHome()
                remove()
            }
            R.id.tv_limit_5 -> {
                setLimitRecord(5)
                remove()
            }
            R.id.tv_limit_15 -> {
                setLimitRecord(15)
                remove()
            }
            R.id.tv_limit_30 -> {
                setLimitRecord(30)
                remove()
            }
        }

        // 恢复媒体音量
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            setBackgroundMute(false)
        }

        mCallback!!()
    }

    override fun onAddWindowFailed(e: Exception) {

    }
}
