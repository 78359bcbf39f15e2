package com.application.limits.floatwindow

import android.content.Context
import android.widget.TextView

import com.application.limits.R

/**
 * Tells that the overlay permission now works; a tap removes it.
 */
class FloatPermissionDetectView(context: Context) : AbsFloatBase(context) {
    init {
        inflate(R.layout.float_tip)
        findView<TextView>(R.id.tv_float_tip)?.apply {
            text = "悬浮窗权限已开启"
            setOnClickListener { remove() }
        }
    }
}
