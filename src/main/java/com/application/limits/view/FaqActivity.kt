/*
 * Lists phone models, with each row opening its own help page through QuickUtils.openPage, plus a
 * back button. The continue button is made visible and given a listener only when the launching
 * intent sets FROM_GUIDE to true. Otherwise it keeps its layout visibility and has no listener.
 */
package com.application.limits.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.application.limits.R
import com.application.limits.utils.QuickUtils
import com.gyf.immersionbar.ImmersionBar

class FaqActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        /**
         * Intent extra key read by getFromGuide. Callers that omit it get false.
         */
        const val FROM_GUIDE = "FROM_GUIDE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<TextView>(R.id.tv_page_title).text = "按机型选择"
        // Every row and the back button share this activity's onClick, which tells them apart by
        // view id.
        findViewById<LinearLayout>(R.id.tv_faq_huawei).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_xiaomi).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_oppo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_vivo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_oneplus).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_samsung).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.tv_faq_other).setOnClickListener(this)
        findViewById<ImageButton>(R.id.img_back).setOnClickListener(this)

        // Continue only finishes this page, so a caller that set FROM_GUIDE is returned to when
        // the user is done.
        if (getFromGuide()) {
            findViewById<Button>(R.id.btn_continue).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_continue).setOnClickListener(this)
        }
    }

    private fun getFromGuide(): Boolean {
        // Defaults to false, so launches from MainActivity, which add no extras, never show the
        // continue button.
        return intent.getBooleanExtra(FROM_GUIDE, false)
    }

    /**
     * A null view, or an id with no branch here, does nothing. Back and continue close the page and
     * leave url null, so openPage is called only for the model entries.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        id?.let {
            var url: String? = null
            when (it) {
                // Back goes through the normal back handling rather than finish, and url stays
                // null.
                R.id.img_back -> onBackPressed()
                R.id.btn_continue -> finish()
                // Each model row maps to one fixed help page. The ids are distinct, so the order
                // of the branches does not matter.
                R.id.tv_faq_huawei -> url = "https://help.example/faqs/85325"
                R.id.tv_faq_xiaomi -> url = "https://help.example/faqs/85326"
                R.id.tv_faq_oppo -> url = "https://help.example/faqs/85327"
                R.id.tv_faq_vivo -> url = "https://help.example/faqs/85328"
                R.id.tv_faq_samsung -> url = "https://help.example/faqs/85329"
                R.id.tv_faq_oneplus -> url = "https://help.example/faqs/85330"
                R.id.tv_faq_other -> url = "https://help.example/faqs/85331"
            }
            if (url != null) {
                QuickUtils.openPage(this, url)
            }
        }
    }

}
