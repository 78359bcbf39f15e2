package com.application.limits.entity

/**
 * One allowed stretch of use of a limited app. The quota is in ms and starts now.
 */
class LimitRecord(var packageName: String, var timeQuota: Int) {
    var startTime: Long = System.currentTimeMillis()
    var endTime: Long? = startTime + timeQuota
    var status: RecordStatus = RecordStatus.Running

    /**
     * The new end lies at least quota ms from now, since the user may have waited on the extend
     * window after the old end had passed.
     */
    fun addTimeQuota(quota: Int) {
        timeQuota += quota
        endTime = maxOf(endTime!!, System.currentTimeMillis()) + quota
    }
}
