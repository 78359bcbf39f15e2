package com.application.limits.entity

/**
 * An app chosen for limiting, stored by LimitStorageUtils.
 */
data class LimitedApp(var packageName: String, var enabled: Boolean, var forceExit: Boolean)
