package com.application.limits.view.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.application.limits.usecount.DateTransUtils
import com.application.limits.usecount.UseTimeDataManager

class UsageTimeFragment : Fragment() {

    companion object {
        private const val ARG_PACKAGE_NAME = "package_name"
        private const val ARG_DAYS = "days"

        fun newInstance(packageName: String?, days: Int) = UsageTimeFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PACKAGE_NAME, packageName)
                putInt(ARG_DAYS, days)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val begin = DateTransUtils.getTimeIntervalStamp() - (args.getInt(ARG_DAYS) - 1) * DateTransUtils.ONE_DAY
        val time = UseTimeDataManager.getInstance(requireContext())!!
            .getForegroundTime(args.getString(ARG_PACKAGE_NAME), begin, System.currentTimeMillis())
        return TextView(requireContext()).apply {
            gravity = Gravity.CENTER
            textSize = 24f
            text = DateTransUtils.formatDuration(time)
        }
    }
}
