package com.application.limits.utils

import android.os.Build

object RomUtils {
    fun isVivoRom(): Boolean = Build.MANUFACTURER.equals("vivo", ignoreCase = true)
}
