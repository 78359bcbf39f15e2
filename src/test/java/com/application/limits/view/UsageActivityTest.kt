/*
 * Checks UsageActivity's usage figures for today and the last seven days, its force-exit switch
 * and its two-step remove, and also UseTimeDataManager's sum of foreground time. Usage is fed in
 * as events through addUsageEvent. In these tests each untyped event is closed by a
 * MOVE_TO_BACKGROUND event for the same package. open() launches the activity with Alpha's
 * ApplicationInfo under SELECTED_APP_INFO, as the home list does.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import com.application.limits.R
import com.application.limits.addUsageEvent
import com.application.limits.app
import com.application.limits.entity.LimitedApp
import com.application.limits.installApp
import com.application.limits.usecount.DateTransUtils
import com.application.limits.usecount.UseTimeDataManager
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.view.ui.main.UsageTimeFragment
import com.google.android.material.switchmaterial.SwitchMaterial

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UsageActivityTest {
    private val alpha = "com.example.alpha"
    private val minute = 60000L

    /**
     * Builds a fresh activity on each call, so a second call reads back whatever the first one
     * saved.
     */
    private fun open() = Robolectric.buildActivity(UsageActivity::class.java, Intent(app, UsageActivity::class.java)
        .putExtra(UsageActivity.SELECTED_APP_INFO, app.packageManager.getApplicationInfo(alpha, 0))).setup().get()

    private fun clickRemove(activity: UsageActivity, button: Int) {
        activity.findViewById<TextView>(R.id.btn_remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsUseTodayAndOver7DaysSavesForceExitAndRemoves() {
        // Local noon now, so that the events below fall on today and yesterday.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))
        installApp(alpha, "Alpha")
        LimitStorageUtils.saveLimitedAppList(app, listOf(LimitedApp(alpha, true, false)))
        // The events are placed around this stamp: a 60-minute stay ending two hours before it,
        // and a 65-minute stay starting an hour after it, which is already over at local noon.
        val today = DateTransUtils.getTimeIntervalStamp()
        addUsageEvent(alpha, today - 3 * 60 * minute)
        addUsageEvent(alpha, today - 2 * 60 * minute, MOVE_TO_BACKGROUND)
        addUsageEvent(alpha, today + 60 * minute)
        addUsageEvent(alpha, today + 125 * minute, MOVE_TO_BACKGROUND)

        val activity = open()
        assertEquals("Alpha", activity.findViewById<TextView>(R.id.tv_info_name).text)
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<UsageTimeFragment>()
        // Today counts only the later stay, 65 minutes, shown as "1 小时 5 分钟". Seven days count 60
        // + 65 = 125 minutes, shown as "2 小时 5 分钟".
        assertEquals(listOf("1 小时 5 分钟", "2 小时 5 分钟"), pages.map { (it.view as TextView).text })

        // The click saves forceExit straight away, with no confirm step.
        activity.findViewById<SwitchMaterial>(R.id.sm_force_exit).performClick()
        assertTrue(LimitStorageUtils.queryLimitedApp(app, alpha)!!.forceExit)
        val reopened = open()
        assertTrue(reopened.findViewById<SwitchMaterial>(R.id.sm_force_exit).isChecked)

        // The negative button keeps the app and the activity. The positive one empties the stored
        // list and finishes.
        clickRemove(reopened, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(reopened.isFinishing)
        clickRemove(reopened, DialogInterface.BUTTON_POSITIVE)
        assertTrue(LimitStorageUtils.getLimitedAppList(app).isEmpty())
        assertTrue(reopened.isFinishing)
    }

    @Test
    fun timeInFrontSumsEachStayAndCountsAnOpenOneUpToNow() {
        val now = System.currentTimeMillis()
        addUsageEvent(alpha, now - 60 * minute)
        addUsageEvent("com.example.beta", now - 50 * minute)
        addUsageEvent(alpha, now - 30 * minute, MOVE_TO_BACKGROUND)
        addUsageEvent("com.example.beta", now - 20 * minute, MOVE_TO_BACKGROUND)
        addUsageEvent(alpha, now - 10 * minute)
        // Alpha's stay from 60 to 30 minutes ago gives 30. The stay opened 10 minutes ago is
        // counted up to now, giving 10. Beta's events are skipped. The total is 40 minutes.
        assertEquals(40 * minute, UseTimeDataManager.getInstance(app)!!.getForegroundTime(alpha, now - 120 * minute, now))
    }
}
