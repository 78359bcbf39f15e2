package com.application.limits.view.ui.main

import android.content.Context
import android.content.pm.ApplicationInfo

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.application.limits.R

private val TAB_TITLES = arrayOf(R.string.tab_today, R.string.tab_week)
private val TAB_DAYS = arrayOf(1, 7)

class SectionsPagerAdapter(private val context: Context, fm: FragmentManager, private val appInfo: ApplicationInfo?) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = UsageTimeFragment.newInstance(appInfo?.packageName, TAB_DAYS[position])

    override fun getPageTitle(position: Int): CharSequence = context.getString(TAB_TITLES[position])

    override fun getCount(): Int = TAB_TITLES.size
}
