package com.application.limits.utils

import android.content.Context

object ScreenUtil {
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
