package com.application.limits.usecount

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Time in front, summed from UsageStatsManager's events. getInstance may be called before the
 * context is attached (MainActivity does so while it is constructed): the context is only kept, and
 * used when data is asked for.
 */
class UseTimeDataManager private constructor(private var mContext: Context) {

    companion object {
        private var mInstance: UseTimeDataManager? = null

        fun getInstance(context: Context): UseTimeDataManager? {
            val instance = mInstance ?: UseTimeDataManager(context)
            instance.mContext = context
            mInstance = instance
            return instance
        }
    }

    /**
     * Each move to the foreground counts until the next move to the background; an app still in
     * front counts up to now.
     */
    fun getForegroundTime(packageName: String?, begin: Long, end: Long): Long {
        val usageStatsManager = mContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usageStatsManager.queryEvents(begin, end)
        val event = UsageEvents.Event()
        var total = 0L
        var foregroundSince: Long? = null
        while (events.getNextEvent(event)) {
            if (event.packageName != packageName) continue
            when (event.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND -> if (foregroundSince == null) foregroundSince = event.timeStamp
                UsageEvents.Event.MOVE_TO_BACKGROUND -> foregroundSince?.let {
                    total += event.timeStamp - it
                    foregroundSince = null
                }
            }
        }
        foregroundSince?.let { total += minOf(end, System.currentTimeMillis()) - it }
        return total
    }
}
