package com.application.limits

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.application.limits.service.LockScoutService
import com.application.limits.view.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app in its host here: Robolectric launches MainActivity as Android would, starts the service
 * it asks for, and prints what the screen shows. Run by the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
            Robolectric.buildService(LockScoutService::class.java, it).create().startCommand(0, 1)
        }
        println("== ${activity.title}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
