/*
 * Clicks through the rows of SettingsActivity and FaqActivity and checks what each one launches,
 * and checks that WebActivity loads the URL it is given. The open extension clicks a view and
 * returns the intent that click started, which Robolectric records rather than launching. The
 * feedback row is checked twice: once for the mail intent it builds, then again with activity
 * checking switched on, where no app can take that intent.
 */
package com.application.limits.view

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.application.limits.app
import com.application.limits.view.settings.SettingsActivity

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Used as an extension, so any of the activities here can call it on itself.
     */
    private fun AppCompatActivity.open(id: Int): Intent {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun settingsRowsOpenTheirPages() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(FaqActivity::class.java.name, activity.open(R.id.tv_whitelist).component!!.className)
        // The agreement and privacy rows pass their URLs to WebActivity through TARGET_URL.
        assertEquals(app.getString(R.string.url_agreement), activity.open(R.id.tv_agreement).getStringExtra(WebActivity.TARGET_URL))
        assertEquals(app.getString(R.string.url_privacy), activity.open(R.id.tv_privacy).getStringExtra(WebActivity.TARGET_URL))
        // Feedback sends an ACTION_SENDTO intent with a mailto address and a fixed subject.
        val email = activity.open(R.id.ll_feedback)
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:" + app.getString(R.string.feedback_email), email.dataString)
        assertEquals("时间锁问题反馈", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // With this on, Robolectric's startActivity throws when no installed activity handles the
        // intent, so the next click must fall back to the no-mail-app toast.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.ll_feedback).performClick()
        assertEquals("未找到邮件应用", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.tv_about).performClick()
        // About shows a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.findViewById<View>(R.id.img_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun faqRowsOpenEachMakersPage() {
        val activity = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val rows = listOf(R.id.tv_faq_huawei, R.id.tv_faq_xiaomi, R.id.tv_faq_oppo, R.id.tv_faq_vivo,
            R.id.tv_faq_oneplus, R.id.tv_faq_samsung, R.id.tv_faq_other)
        val pages = rows.map { activity.open(it) }
        assertTrue(pages.all { it.component!!.className == WebActivity::class.java.name })
        // Every maker row opens a different URL: the set of URLs is as large as the list of rows.
        assertEquals(rows.size, pages.map { it.getStringExtra(WebActivity.TARGET_URL) }.toSet().size)
        activity.findViewById<View>(R.id.img_back).performClick()
        assertTrue(activity.isFinishing)
        // With FROM_GUIDE set, the page offers btn_continue, which finishes it.
        val guide = Robolectric.buildActivity(FaqActivity::class.java,
            Intent(app, FaqActivity::class.java).putExtra(FaqActivity.FROM_GUIDE, true)).setup().get()
        guide.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun webPageLoadsTheGivenUrl() {
        val url = "https://limits.example/page.html"
        val activity = Robolectric.buildActivity(WebActivity::class.java,
            Intent(app, WebActivity::class.java).putExtra(WebActivity.TARGET_URL, url)).setup().get()
        // The WebView is the first child of ll_web, where the AgentWeb chain put it.
        val webView = activity.findViewById<LinearLayout>(R.id.ll_web).getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }
}
