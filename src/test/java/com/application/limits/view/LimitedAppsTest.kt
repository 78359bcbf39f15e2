/*
 * Drives MainActivity through Robolectric to check the home screen's list of limited apps: the
 * guide shown when adding from an empty home, the round trip through the app picker, and rows that
 * open an app's usage page. setUp agrees to the protocol, installs three apps and only builds the
 * controller, so each test can seed storage before calling setup itself. pick replays the
 * startActivityForResult exchange by hand: it builds SelectAppActivity from MainActivity's
 * request, ticks rows, confirms, and hands the picker's result back to MainActivity.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import com.application.limits.R
import com.application.limits.app
import com.application.limits.entity.LimitedApp
import com.application.limits.installApp
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils

import org.junit.Assert.*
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
    /**
     * A getter rather than a stored value, so it always reads the controller's current activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        QuickUtils.agreeProtocol(app)
        installApp("com.example.alpha", "Alpha")
        installApp("com.example.beta", "Beta")
        installApp("com.example.gamma", "Gamma")
        controller = Robolectric.buildActivity(MainActivity::class.java)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling the main looper runs the work the click posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads and consumes the next recorded start; the !! makes the test fail if nothing was
     * started.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity.component!!.className

    /** Ticks the apps at [positions] in the picker that MainActivity asked for; returns those offered. */
    private fun pick(vararg positions: Int): List<Any> {
        // Consumes MainActivity's pending request, and the picker is built from that same intent,
        // so it gets whatever extras MainActivity passed.
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectAppActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv_apps)
        positions.forEach { shadowOf(list).performItemClick(it) }
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        // The result is delivered while MainActivity is paused and is followed by resume, as when
        // returning from another activity.
        controller.pause()
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns every item the picker offered; the tests compare these with app labels.
        return (0 until list.adapter.count).map { list.adapter.getItem(it) }
    }

    @Test
    fun addingFromEmptyHomeGuidesOnceThenStoresThePickedApps() {
        controller.setup()
        click(R.id.btn_go_setting)
        assertEquals(FaqActivity::class.java.name, nextStarted())
        // The first add from an empty home shows a dialog, and its negative button still leads on
        // to the picker.
        click(R.id.btn_add_next)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming with nothing ticked lists all three apps, saves nothing and leaves the home
        // without its list view.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), pick())
        assertTrue(LimitStorageUtils.getLimitedAppList(app).isEmpty())
        assertNull(activity.findViewById(R.id.lv_limited_apps))

        // The second add goes straight to the picker with no dialog to answer, so the guide
        // appears only once.
        click(R.id.btn_add_next)
        pick(0, 2)
        // The picked apps are saved in picker order, enabled and without force exit.
        assertEquals(listOf(LimitedApp("com.example.alpha", true, false), LimitedApp("com.example.gamma", true, false)),
            LimitStorageUtils.getLimitedAppList(app))
        assertNotNull(activity.findViewById(R.id.lv_limited_apps))
    }

    @Test
    fun listShowsTheAppsAndOpensTheirUsage() {
        // Marks the guide as shown, so the later fab_add_app click opens the picker directly.
        QuickUtils.shownGuideWhitelist(app)
        LimitStorageUtils.saveLimitedAppList(app, listOf(LimitedApp("com.example.alpha", true, false)))
        controller.setup()
        val list = activity.findViewById<ListView>(R.id.lv_limited_apps)
        // Builds row 0 straight from the adapter with a throwaway parent, so no layout pass is
        // needed.
        val row = list.adapter.getView(0, null, FrameLayout(activity))
        assertEquals("Alpha", row.findViewById<TextView>(R.id.tv_app_name).text)
        // No usage events exist, so the time reads zero minutes.
        assertEquals("0 分钟", row.findViewById<TextView>(R.id.tv_use_time).text)

        click(R.id.fab_add_app)
        // Alpha is already limited and is not offered, so position 0 is Beta.
        assertEquals(listOf("Beta", "Gamma"), pick(0))
        assertEquals(2, list.adapter.count)

        // Row 1 is Beta, added after Alpha, and the list updated without reopening the activity.
        shadowOf(list).performItemClick(1)
        val usage = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.beta", usage.getParcelableExtra<ApplicationInfo>(UsageActivity.SELECTED_APP_INFO)!!.packageName)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
