package com.application.limits.floatwindow

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

abstract class AbsFloatBase(context: Context) {
    val mContext: Context = context
    protected val mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    protected val mLayoutParams = WindowManager.LayoutParams()
    private var mInflateView: View? = null
    /**
     * 1: full screen, covering the app below; otherwise a small window.
     */
    var mViewMode = 0
    private var mFocusable = false
    private var mShown = false

    fun inflate(layout: Int) {
        mInflateView = LayoutInflater.from(mContext).inflate(layout, null)
    }

    fun <T : View> findView(id: Int): T? = mInflateView?.findViewById(id)

    /**
     * true lets the window take key input.
     */
    fun requestFocus(focus: Boolean) {
        mFocusable = focus
    }

    fun show() {
        mLayoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        mLayoutParams.format = PixelFormat.RGBA_8888
        mLayoutParams.flags = if (mFocusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        mLayoutParams.gravity = Gravity.TOP or Gravity.START
        val size = if (mViewMode == 1) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        mLayoutParams.width = size
        mLayoutParams.height = size
        try {
            mWindowManager.addView(mInflateView, mLayoutParams)
            mShown = true
        } catch (e: Exception) {
            onAddWindowFailed(e)
        }
    }

    fun remove() {
        if (mShown) {
            mWindowManager.removeView(mInflateView)
            mShown = false
        }
    }

    fun goHome() {
        mContext.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    open fun onAddWindowFailed(e: Exception) {
        Log.e("AbsFloatBase", "adding the float window failed", e)
    }
}
