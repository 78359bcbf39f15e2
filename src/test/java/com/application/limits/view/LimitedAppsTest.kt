package com.application.limits.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.navigation.fragment.NavHostFragment

import com.application.limits.R
import com.application.limits.app
import com.application.limits.entity.LimitedApp
import com.application.limits.installApp
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LimitedAppsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        QuickUtils.agreeProtocol(app)
        installApp("com.example.alpha", "Alpha")
        installApp("com.example.beta", "Beta")
        installApp("com.example.gamma", "Gamma")
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ticks the apps at [positions] in the picker that MainActivity asked for and returns its result. */
    private fun pick(vararg positions: Int): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SelectAppActivity::class.java.name, request.intent.component!!.className)
        val picker = Robolectric.buildActivity(SelectAppActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv_apps)
        val offered = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        positions.forEach { shadowOf(list).performItemClick(it) }
        picker.findViewById<Button>(R.id.btn_confirm).performClick()
        controller.pause()
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        return offered
    }

    private fun currentDestination() =
        NavHostFragment.findNavController(activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
            .currentDestination!!.id

    @Test
    fun addingFromEmptyHomeGuidesOnceThenStoresThePickedApps() {
        start()
        click(R.id.btn_go_setting)
        assertEquals(FaqActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        click(R.id.btn_add_next)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(FaqActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The guide is shown once; nothing ticked stores nothing.
        click(R.id.btn_add_next)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), pick())
        assertEquals(emptyList<LimitedApp>(), LimitStorageUtils.getLimitedAppList(app))
        assertEquals(R.id.emptyFragment, currentDestination())

        click(R.id.btn_add_next)
        pick(0, 2)
        assertEquals(
            listOf(LimitedApp("com.example.alpha", true, false), LimitedApp("com.example.gamma", true, false)),
            LimitStorageUtils.getLimitedAppList(app)
        )
        assertEquals(R.id.normalFragment, currentDestination())
    }

    @Test
    fun listShowsTheAppsAndOpensTheirUsage() {
        QuickUtils.shownGuideWhitelist(app)
        LimitStorageUtils.saveLimitedAppList(app, mutableListOf(LimitedApp("com.example.alpha", true, false)))
        start()
        val list = activity.findViewById<ListView>(R.id.lv_limited_apps)
        val row = list.adapter.getView(0, null, FrameLayout(activity))
        assertEquals("Alpha", row.findViewById<TextView>(R.id.tv_app_name).text)
        assertEquals("0 分钟", row.findViewById<TextView>(R.id.tv_use_time).text)

        click(R.id.fab_add_app)
        assertEquals(listOf("Beta", "Gamma"), pick(0))
        assertEquals(2, list.adapter.count)

        shadowOf(list).performItemClick(1)
        val usage = shadowOf(activity).nextStartedActivity
        assertEquals(UsageActivity::class.java.name, usage.component!!.className)
        assertEquals("com.example.beta",
            usage.getParcelableExtra<ApplicationInfo>(UsageActivity.SELECTED_APP_INFO)!!.packageName)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
