// Stand-in for AgentWeb (com.just.agentweb), which no registry here serves. It has only the chain
// that WebActivity calls: it puts a WebView into the given parent and loads the URL there.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

class AgentWeb private constructor() {

    companion object {
        fun with(activity: Activity) = AgentBuilder(activity)
    }

    class AgentBuilder(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        /** The WebView here shows no progress indicator. */
        fun useDefaultIndicator() = this

        fun createAgentWeb() = this

        fun ready() = this

        fun go(url: String?): AgentWeb {
            val webView = WebView(activity)
            // Links open in the same WebView instead of leaving for a browser.
            webView.webViewClient = WebViewClient()
            parent!!.addView(webView, layoutParams)
            url?.let { webView.loadUrl(it) }
            // The returned AgentWeb keeps no reference to the WebView, unlike the library's, which
            // exposes it through its web creator.
            return AgentWeb()
        }
    }
}
