package com.application.limits.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast

import com.application.limits.view.WebActivity

object QuickUtils {
    private const val PREFS_NAME = "quick_utils"
    private const val KEY_AGREE_PROTOCOL = "agree_protocol"
    private const val KEY_SHOWN_GUIDE_WHITELIST = "shown_guide_whitelist"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isAgreeProtocol(context: Context): Boolean = prefs(context).getBoolean(KEY_AGREE_PROTOCOL, false)

    fun agreeProtocol(context: Context) {
        prefs(context).edit().putBoolean(KEY_AGREE_PROTOCOL, true).apply()
    }

    fun shouldGuideWhitelist(context: Context): Boolean =
        !prefs(context).getBoolean(KEY_SHOWN_GUIDE_WHITELIST, false)

    fun shownGuideWhitelist(context: Context) {
        prefs(context).edit().putBoolean(KEY_SHOWN_GUIDE_WHITELIST, true).apply()
    }

    fun openPage(context: Context, url: String) {
        context.startActivity(Intent(context, WebActivity::class.java).putExtra(WebActivity.TARGET_URL, url))
    }

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
