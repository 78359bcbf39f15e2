/*
 * Shows the detail screen for one app picked elsewhere, handed in as an ApplicationInfo parcelable
 * under SELECTED_APP_INFO. Its package name is the key for every later step: loading the stored
 * limit record, the icon and name, and the tabbed pager, which gets the same app info. The
 * force-exit switch writes each toggle straight back to storage. The remove button asks for
 * confirmation, deletes the record and then leaves the screen.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.application.limits.R
import com.application.limits.usecount.DateTransUtils
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.view.ui.main.SectionsPagerAdapter
import com.blankj.utilcode.util.AppUtils
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar

class UsageActivity : AppCompatActivity() {
    companion object {
        /**
         * Callers must put an ApplicationInfo under this key; if they don't, selectedAppInfo is
         * null and every lookup below receives a null package name.
         */
        const val SELECTED_APP_INFO = "SELECTED_APP_INFO"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage)

        ImmersionBar.with(this).apply {
            statusBarDarkFont(true)
        }.init()


        val todayTimeStamp = DateTransUtils.getTimeIntervalStamp()


        val selectedAppInfo = intent.getParcelableExtra<ApplicationInfo>(SELECTED_APP_INFO)
        // Stored limit record for this package; when there is none the force-exit switch below
        // starts unchecked through the elvis fallback.
        val limitedApp = LimitStorageUtils.queryLimitedApp(
            this,
            selectedAppInfo?.packageName
        )



        findViewById<ImageButton>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
        // The adapter gets the same app info so every tab shows data for this app;
        // setupWithViewPager runs after the adapter is assigned so the tabs can take their titles
        // from it.
        val sectionsPagerAdapter =
            SectionsPagerAdapter(this, supportFragmentManager, selectedAppInfo)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)

        findViewById<ImageView>(R.id.iv_app_icon)
            .setImageDrawable(AppUtils.getAppIcon(selectedAppInfo?.packageName))

        findViewById<TextView>(R.id.tv_info_name).text =
            AppUtils.getAppName(selectedAppInfo?.packageName)
        // The initial state is set before the listener is attached, so showing the stored value
        // does not trigger a write back to storage.
        findViewById<SwitchMaterial>(R.id.sm_force_exit).apply {
            isChecked = limitedApp?.forceExit ?: false
        }
        findViewById<SwitchMaterial>(R.id.sm_force_exit).setOnCheckedChangeListener { buttonView, isChecked ->
            LimitStorageUtils.updateLimitedApp(
                this@UsageActivity,
                selectedAppInfo?.packageName
            ) {
                // The update lambda receives the stored record and mutates it, so each toggle is
                // saved at once rather than on leaving the screen.
                it.forceExit = isChecked
            }
        }

        findViewById<Button>(R.id.btn_remove).setOnClickListener {
            AlertDialog.Builder(this@UsageActivity)
                .setTitle("提示")
                .setMessage("确认要从限额列表中移除吗？")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    LimitStorageUtils.removeLimitedApp(this, selectedAppInfo?.packageName)
                    // The record no longer exists, so the screen closes instead of showing stale
                    // settings.
                    onBackPressed()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }
}
