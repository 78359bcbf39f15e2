package com.application.limits.floatwindow

import android.content.Context
import android.view.ViewAnimationUtils
import android.widget.TextView

import com.application.limits.R

/**
 * Appears with a circular reveal; a tap removes it.
 */
class AnimRevealFloatView(context: Context) : AbsFloatBase(context) {
    init {
        inflate(R.layout.float_tip)
        findView<TextView>(R.id.tv_float_tip)?.apply {
            text = "点我关闭"
            setOnClickListener { remove() }
            // A posted action runs once the view is attached to its window, as the reveal needs.
            post {
                ViewAnimationUtils.createCircularReveal(
                    this, width / 2, height / 2, 0f, Math.hypot(width.toDouble(), height.toDouble()).toFloat()
                ).start()
            }
        }
    }
}
