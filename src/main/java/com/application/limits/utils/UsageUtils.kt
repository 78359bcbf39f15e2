package com.application.limits.utils

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process

import com.application.limits.usecount.DateTransUtils

object UsageUtils {
    /**
     * The package of the latest move to the foreground. Looking back a day keeps an app that
     * stays in front reported; "" when there is none.
     */
    fun getTopPackageName(context: Context): String {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - DateTransUtils.ONE_DAY, now)
        val event = UsageEvents.Event()
        var topPackageName = ""
        while (events.getNextEvent(event)) {
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topPackageName = event.packageName
            }
        }
        return topPackageName
    }

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }
}
