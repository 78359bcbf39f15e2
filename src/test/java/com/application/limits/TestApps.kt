package com.application.limits

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

val app: Application get() = RuntimeEnvironment.getApplication()

/** Installs a launchable app in the host. */
fun installApp(packageName: String, label: String) {
    val packageManager = shadowOf(app.packageManager)
    val appInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
    }
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = appInfo
    })
    val component = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(
        component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun addUsageEvent(packageName: String, timeStamp: Long, type: Int = UsageEvents.Event.MOVE_TO_FOREGROUND) {
    shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setPackage(packageName).setTimeStamp(timeStamp).setEventType(type).build()
    )
}
