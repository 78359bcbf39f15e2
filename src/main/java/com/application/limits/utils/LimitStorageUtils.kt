package com.application.limits.utils

import android.content.Context
import android.content.SharedPreferences

import com.application.limits.entity.LimitRecord
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus
import com.blankj.utilcode.util.AppUtils
import com.google.gson.Gson

object LimitStorageUtils {
    private const val PREFS_NAME = "limit_storage"
    private const val KEY_LIMITED_APPS = "limited_apps"
    private const val KEY_RUNNING_RECORD = "running_record"
    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getLimitedAppList(context: Context): MutableList<LimitedApp> {
        val json = prefs(context).getString(KEY_LIMITED_APPS, null) ?: return mutableListOf()
        return gson.fromJson(json, Array<LimitedApp>::class.java).toMutableList()
    }

    fun saveLimitedAppList(context: Context, list: List<LimitedApp>) {
        prefs(context).edit().putString(KEY_LIMITED_APPS, gson.toJson(list)).apply()
    }

    fun queryLimitedApp(context: Context, packageName: String?): LimitedApp? =
        getLimitedAppList(context).find { it.packageName == packageName }

    fun updateLimitedApp(context: Context, packageName: String?, update: (LimitedApp) -> Unit) {
        val list = getLimitedAppList(context)
        list.find { it.packageName == packageName }?.let {
            update(it)
            saveLimitedAppList(context, list)
        }
    }

    fun removeLimitedApp(context: Context, packageName: String?) {
        val list = getLimitedAppList(context)
        if (list.removeAll { it.packageName == packageName }) {
            saveLimitedAppList(context, list)
        }
    }

    fun getRunningRecord(context: Context): LimitRecord? =
        prefs(context).getString(KEY_RUNNING_RECORD, null)?.let { gson.fromJson(it, LimitRecord::class.java) }

    fun setRunningRecord(context: Context, record: LimitRecord) {
        prefs(context).edit().putString(KEY_RUNNING_RECORD, gson.toJson(record)).apply()
    }

    fun terminateRunningRecord(context: Context) {
        getRunningRecord(context)?.let {
            it.status = RecordStatus.Ended
            setRunningRecord(context, it)
        }
    }

    /**
     * Packages that may come to the front without ending the running record. The launcher is not
     * one of them: going home ends it.
     */
    fun isIgnoredPackage(name: String): Boolean =
        name.isEmpty() || name == AppUtils.getAppPackageName() || name == "com.android.systemui"
}
