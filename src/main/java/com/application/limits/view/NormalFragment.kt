package com.application.limits.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.application.limits.R
import com.application.limits.entity.LimitedApp
import com.application.limits.usecount.DateTransUtils
import com.application.limits.utils.LimitStorageUtils
import com.blankj.utilcode.util.AppUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The limited apps with today's use; a tap opens UsageActivity for the app.
 */
class NormalFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_normal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FloatingActionButton>(R.id.fab_add_app).setOnClickListener(requireActivity() as MainActivity)
    }

    override fun onResume() {
        super.onResume()
        val activity = requireActivity() as MainActivity
        val todayTimeStamp = DateTransUtils.getTimeIntervalStamp()
        val now = System.currentTimeMillis()
        val apps = LimitStorageUtils.getLimitedAppList(activity)
        val listView = requireView().findViewById<ListView>(R.id.lv_limited_apps)
        listView.adapter = object : ArrayAdapter<LimitedApp>(activity, R.layout.item_limited_app, apps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: layoutInflater.inflate(R.layout.item_limited_app, parent, false)
                val packageName = apps[position].packageName
                row.findViewById<ImageView>(R.id.iv_app_icon).setImageDrawable(AppUtils.getAppIcon(packageName))
                row.findViewById<TextView>(R.id.tv_app_name).text = AppUtils.getAppName(packageName)
                row.findViewById<TextView>(R.id.tv_use_time).text = DateTransUtils.formatDuration(
                    activity.mUseTimeDataManager.getForegroundTime(packageName, todayTimeStamp, now)
                )
                return row
            }
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val appInfo = activity.packageManager.getApplicationInfo(apps[position].packageName, 0)
            startActivity(Intent(activity, UsageActivity::class.java).putExtra(UsageActivity.SELECTED_APP_INFO, appInfo))
        }
    }
}
