package com.application.limits.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.application.limits.utils.LimitStorageUtils
import com.gyf.immersionbar.ImmersionBar

/**
 * Lists the launchable apps, leaving out this one and those already limited; the ticked package
 * names go back under "result_app_list".
 */
class SelectAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<TextView>(R.id.tv_page_title).text = "选择应用"
        findViewById<ImageButton>(R.id.img_back).setOnClickListener { onBackPressed() }

        val limited = LimitStorageUtils.getLimitedAppList(this).map { it.packageName }
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcherIntent, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != packageName && it.packageName !in limited }
            .distinctBy { it.packageName }
            .map { it.packageName to it.loadLabel(packageManager).toString() }
            .sortedBy { it.second }

        val listView = findViewById<ListView>(R.id.lv_apps)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.second })
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val checked = listView.checkedItemPositions
            val result = ArrayList(apps.indices.filter { checked[it] }.map { apps[it].first })
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("result_app_list", result))
            finish()
        }
    }
}
