package com.application.limits.floatwindow

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.TextView

import com.application.limits.R

@SuppressLint("ClickableViewAccessibility")
class FollowTouchView(context: Context) : AbsFloatBase(context) {
    init {
        inflate(R.layout.float_tip)
        findView<TextView>(R.id.tv_float_tip)?.apply {
            text = "拖动我"
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_MOVE) {
                    mLayoutParams.x = event.rawX.toInt() - view.width / 2
                    mLayoutParams.y = event.rawY.toInt() - view.height / 2
                    mWindowManager.updateViewLayout(view, mLayoutParams)
                }
                true
            }
        }
    }
}
