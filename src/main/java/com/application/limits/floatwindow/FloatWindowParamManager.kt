package com.application.limits.floatwindow

import android.content.Context
import android.os.Build
import android.provider.Settings

object FloatWindowParamManager {
    /**
     * The overlay permission, asked for from M on; granted at install before.
     */
    fun checkPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}
