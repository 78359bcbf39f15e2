/*
 * Placeholder screen shown while no apps are limited. Its two buttons pass their clicks to
 * MainActivity, and each time it resumes it moves to fg_normal once the stored limited-app list is
 * non-empty.
 */
package com.application.limits.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.application.limits.R
import com.application.limits.utils.LimitStorageUtils

class EmptyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_empty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners are the host activity, so this fragment only works inside MainActivity.
        // Any other host fails the cast.
        requireView().findViewById<Button>(R.id.btn_add_next).setOnClickListener(requireActivity() as MainActivity)
        requireView().findViewById<TextView>(R.id.btn_go_setting).setOnClickListener(requireActivity() as MainActivity)
    }

    override fun onResume() {
        super.onResume()
        // This check runs in onResume because MainActivity.onActivityResult saves the picker's
        // result before fragments resume.
        val list = LimitStorageUtils.getLimitedAppList(requireActivity())
        if (list != null && list.size > 0) {
            NavHostFragment.findNavController(this).navigate(R.id.fg_normal)
        }
    }

    companion object {
        const val TAG = "EmptyFragment"
    }
}
