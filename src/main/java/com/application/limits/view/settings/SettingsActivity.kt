/*
 * Settings screen in which a single click handler dispatches on the view id. The whitelist row
 * opens FaqActivity, while agreement and privacy open URLs kept in string resources through
 * QuickUtils.openPage. Feedback composes an email to the address in resources. About shows a
 * dialog whose HTML links can be tapped, and the back button closes the screen.
 */
package com.application.limits.view.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.application.limits.R
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.ScreenUtil
import com.application.limits.view.FaqActivity
import com.gyf.immersionbar.ImmersionBar

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_settings)

        ImmersionBar.with(this).apply {
            statusBarDarkFont(true)
        }.init()


        findViewById<TextView>(R.id.tv_page_title).text = "设置"


        // All six views share the activity as their listener, so adding a row means registering it
        // here and adding a matching branch in onClick.
        findViewById<TextView>(R.id.tv_whitelist).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_agreement).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_about).setOnClickListener(this)
        findViewById<ImageButton>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {

            R.id.tv_whitelist -> {
                startActivity(Intent(this, FaqActivity::class.java))
            }
            R.id.tv_agreement -> {
                QuickUtils.openPage(this, getString(R.string.url_agreement))
            }
            R.id.tv_privacy -> {
                QuickUtils.openPage(this, getString(R.string.url_privacy))
            }
            R.id.ll_feedback -> {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps and fills in
                // the recipient; the subject is preset and the body starts empty.
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:${getString(R.string.feedback_email)}")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "时间锁问题反馈")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                // With no email app installed, startActivity throws ActivityNotFoundException; the
                // catch shows a toast instead of crashing.
                try {
                    startActivity(emailIntent)
                } catch (e: ActivityNotFoundException) {
                    QuickUtils.showToast(this, "未找到邮件应用")
                }
            }
            R.id.tv_about -> {
                // The HTML uses anchor tags for the links and br tags for line breaks, both
                // rendered by Html.fromHtml below.
                val contents =
                    "开发者B站账号：<a href='https://video.example/u/example-dev'>示例开发者</a><br>" +
                            "开发者微博账号：<a href='https://social.example/u/example-dev'>示例开发者</a><br><br>" +
                            "各位的关注和转发就是对我最大的支持！"
                val builder = AlertDialog.Builder(this)
                builder.setTitle("关于我们")
                // A custom TextView is used instead of setMessage so that LinkMovementMethod can
                // make the anchors clickable. The 22dp padding is converted to pixels for this
                // screen, and the bottom is 0 because the button row follows.
                val message = TextView(this)
                val padding = ScreenUtil.dip2px(this, 22f)
                message.setPadding(padding, padding, padding, 0)
                // Without this movement method the links would show as styled text but would not
                // respond to taps.
                message.movementMethod = LinkMovementMethod.getInstance()
                message.text = Html.fromHtml(contents)
                // Because of setCancelable(false), the back key and outside taps do not close the
                // dialog; only the positive button dismisses it.
                builder
                    .setPositiveButton("知道了") { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .setView(message)
                    .show()
            }
            R.id.img_back -> {
                onBackPressed()
            }
        }
    }
}
