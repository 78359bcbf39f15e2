/*
 * Shows a web page inside the app: the URL arrives as the TARGET_URL intent extra and is loaded by
 * AgentWeb into the ll_web container, which shows its default progress indicator. The toolbar
 * title is cleared and the back button closes the screen.
 */
package com.application.limits.view

import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb

class WebActivity : AppCompatActivity() {
    companion object {
        const val TARGET_URL = "TARGET_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        ImmersionBar.with(this).apply {
            statusBarDarkFont(true)
        }.init()

        val targetUrl = intent.getStringExtra(TARGET_URL)
        // The title is left blank rather than showing the page's own title.
        findViewById<TextView>(R.id.tv_page_title).text = ""


        // The layout params must match the parent's layout type, here LinearLayout, and go()
        // starts loading once the instance is built and ready.
        val mAgentWeb: AgentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                findViewById(R.id.ll_web), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                )
            ) //传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams , 第一个参数和第二个参数应该对应 。
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(targetUrl)

        findViewById<ImageButton>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
    }
}
