/*
 * Checks MainActivity's first-run agreement dialog. The two links in its message open WebActivity
 * with the agreement and privacy URLs. Accepting starts LockScoutService, and the choice is
 * remembered so that a later launch starts the service without asking. Declining finishes the
 * activity.
 */
package com.application.limits.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView

import com.application.limits.R
import com.application.limits.app
import com.application.limits.service.LockScoutService

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The cast is to a nullable type because no dialog may have been shown since the last reset.
     */
    private fun agreementDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun agreementLinksOpenPagesAndAcceptanceIsRemembered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = agreementDialog()!!
        assertTrue(dialog.isShowing)
        // Nothing has started the service while the agreement is still unanswered.
        assertNull(shadowOf(app).nextStartedService)

        // The dialog's view is a TextView holding Spanned text, and each link's label is read back
        // from its span bounds.
        val message = shadowOf(dialog).view as TextView
        val text = message.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("用户使用协议", "隐私政策"),
            links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // Pairs the spans, in text order, with the URL resource each one is expected to open.
        for ((link, url) in links.zip(listOf(R.string.url_agreement, R.string.url_privacy))) {
            link.onClick(message)
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(WebActivity::class.java.name, page.component!!.className)
            assertEquals(activity.getString(url), page.getStringExtra(WebActivity.TARGET_URL))
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LockScoutService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Reset clears the record of the latest dialog, so the null check below sees only dialogs
        // from the second launch.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(agreementDialog())
        // The first start was consumed above, so this is a new start made by the second launch
        // without any dialog.
        assertEquals(LockScoutService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun decliningTheAgreementClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        agreementDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
