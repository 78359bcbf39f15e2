package com.application.limits.entity

data class LimitedApp(var packageName: String, var enabled: Boolean, var forceExit: Boolean)
