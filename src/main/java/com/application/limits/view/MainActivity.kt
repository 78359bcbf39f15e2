/*
 * Home screen that gates use behind a one-time agreement dialog and starts LockScoutService once
 * the user agrees. Its settings button and EmptyFragment's buttons all route through one onClick.
 * Adding apps opens SelectAppActivity for a result, and the returned package names are appended to
 * the stored limited-app list, which EmptyFragment reads on resume. Before the first pick, a
 * whitelist dialog may send the user to FaqActivity instead.
 */
package com.application.limits.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.application.limits.R
import com.application.limits.entity.LimitedApp
import com.application.limits.floatwindow.FloatWindowParamManager
import com.application.limits.service.LockScoutService
import com.application.limits.usecount.UseTimeDataManager
import com.application.limits.utils.LimitStorageUtils
import com.application.limits.utils.QuickUtils
import com.application.limits.utils.ScreenUtil
import com.application.limits.utils.UsageUtils
import com.application.limits.view.settings.SettingsActivity
import com.gyf.immersionbar.ImmersionBar

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Obtained while the activity is constructed, before onCreate. The !! throws if getInstance
     * returns null, and then the activity cannot be created.
     */
    val mUseTimeDataManager: UseTimeDataManager = UseTimeDataManager.getInstance(this)!!

    companion object {
        const val TAG = "MainActivity"
        /**
         * Request code that ties the picker launch in onClick to its branch in onActivityResult.
         */
        const val REQUEST_APP_LIST = 10001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<ImageButton>(R.id.img_back).visibility = View.GONE
        findViewById<ImageButton>(R.id.img_setting).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.img_setting).setOnClickListener(this)
        // If the user already agreed, the service starts here. Otherwise checkAgreement's accept
        // button starts it, so either path starts it once.
        if (QuickUtils.isAgreeProtocol(this)) startLockScout()
        checkAgreement()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_APP_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result must carry a string list under result_app_list. Each name becomes
                // LimitedApp(name, true, false) and is appended to the stored list with no check
                // for names already present, and then the whole list is saved.
                val responseList = data?.getStringArrayListExtra("result_app_list") as ArrayList<String>
                val list = LimitStorageUtils.getLimitedAppList(this)
                list.addAll(responseList.map { LimitedApp(it, true, false) })
                LimitStorageUtils.saveLimitedAppList(this, list)
            }
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        id?.let {
            when (it) {
                // The floating add button and EmptyFragment's add button take the same path.
                R.id.fab_add_app, R.id.btn_add_next -> {
                    if (QuickUtils.shouldGuideWhitelist(this)) {
                        // Recorded before the dialog appears, whichever button is pressed
                        // afterwards.
                        QuickUtils.shownGuideWhitelist(this)
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("请给时间锁设置白名单")
                            .setMessage("未设置白名单状态下，限额超时提醒等功能可能无法正常运行。")
                        // Going to settings opens FaqActivity without FROM_GUIDE and skips the
                        // picker. Postponing opens the picker directly.
                        builder.setPositiveButton("去设置") { dialog, _ ->
                            dialog.dismiss()
                            startActivity(Intent(this, FaqActivity::class.java))
                        }.setNegativeButton("下次一定") { dialog, _ ->
                            dialog.dismiss()
                            startActivityForResult(
                                Intent(this, SelectAppActivity::class.java),
                                REQUEST_APP_LIST
                            )
                        }.show()
                    } else {
                        startActivityForResult(Intent(this, SelectAppActivity::class.java), REQUEST_APP_LIST)
                    }
                }
                R.id.img_setting -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.btn_go_setting -> startActivity(Intent(this, FaqActivity::class.java))
            }
        }
    }

    private fun checkAgreement() {
        // Shown only while no agreement is recorded. The dialog cannot be cancelled, so the user
        // must either accept, which records the agreement and starts the service, or decline,
        // which finishes the activity.
        if (!QuickUtils.isAgreeProtocol(this)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("用户使用协议和隐私政策")
            val textView = TextView(this)
            val padding = ScreenUtil.dip2px(this, 22f)
            textView.setPadding(padding, padding, padding, 0)
            // LinkMovementMethod is what lets the ClickableSpans in the text respond to taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // getClickableSpan uses Context.getColor(int), which needs API 23, so older devices
            // get the same message without links.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.text = getClickableSpan("感谢您使用时间锁！\n\n请务必仔细阅读、充分理解用户使用协议和隐私政策的所有条款。如您同意接受以上两个条款，请点击“同意”后开始使用我们的服务。")
            } else {
                textView.text =
                    "感谢您使用时间锁！\n\n请务必仔细阅读、充分理解用户使用协议和隐私政策的所有条款。如您同意接受以上两个条款，请点击“同意”后开始使用我们的服务。"
            }
            builder.setPositiveButton("同意") { dialog, _ ->
                dialog.dismiss()
                QuickUtils.agreeProtocol(this)
                startLockScout()
            }.setNegativeButton("暂不使用") { dialog, _ ->
                dialog.dismiss()
                this.finish()
            }.setCancelable(false)
                .setView(textView).show()
        }
    }

    /**
     * Starts the limit service, first opening the settings pages of the permissions it lacks.
     * Without the overlay permission the service waits for it.
     */
    private fun startLockScout() {
        val intent = Intent(this, LockScoutService::class.java)
        // Without the overlay permission, the service is started with
        // ACTION_CHECK_PERMISSION_AND_TRY_ADD after the overlay settings page opens.
        if (!FloatWindowParamManager.checkPermission(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            intent.action = LockScoutService.ACTION_CHECK_PERMISSION_AND_TRY_ADD
        }
        if (!UsageUtils.hasUsageAccess(this)) {
            // Usage access does not change the intent, and the service starts either way. When
            // both permissions are missing, both settings pages open, with the usage one on top.
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        startService(intent)
    }

    private fun getClickableSpan(rawText: String): SpannableString {
        val spannableString = SpannableString(rawText)

        val agreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                QuickUtils.openPage(this@MainActivity, getString(R.string.url_agreement))
            }
        }
        // The offsets are fixed char indices into checkAgreement's message: 9 chars plus two
        // newlines make 11, and 12 more reach 23. So 23 to 29 and 30 to 34 cover the two link
        // terms, and any rewording means recounting.
        spannableString.setSpan(agreementSpan, 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Each link range also gets colorPrimary text. EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either edge outside the span.
        spannableString.setSpan(
            ForegroundColorSpan(getColor(R.color.colorPrimary)),
            23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                QuickUtils.openPage(this@MainActivity, getString(R.string.url_privacy))
            }
        }
        spannableString.setSpan(privacySpan, 30, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(getColor(R.color.colorPrimary)),
            30, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannableString
    }
}
