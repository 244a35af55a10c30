/*
 * Stand-in for the China Telecom one-key login SDK (sign-in service, not served): its login page,
 * drawn from the app's layout and view ids in AuthPageConfig. The login button answers the
 * listener once the privacy box is ticked, else it asks for the agreement in the privacy dialog;
 * back answers that the user cancelled.
 */
package cn.com.chinatelecom.account.sdk.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import cn.com.chinatelecom.account.sdk.CtAuth
import java.lang.ref.WeakReference

/**
 * Reads the configs CtAuth kept and finishes at once if no page config was set. answer clears the
 * listener before calling it, so only the first answer from back or login reaches it and later
 * answers finish the page; after answering it stays open until finishAuthActivity.
 */
class AuthActivity : Activity() {
    private val auth = CtAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = auth.pageConfig ?: return finish()
        val view = auth.viewConfig
        auth.authActivity = WeakReference(this)
        setContentView(page.authLayoutId)
        findViewById<TextView>(page.phoneId)?.text = auth.maskedNumber()
        if (page.brandId != 0) findViewById<TextView>(page.brandId)?.text = "天翼账号提供认证服务"
        findViewById<TextView>(page.privacyTextId)?.apply {
            text = view?.privacyText
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<View>(page.backId)?.setOnClickListener {
            answer(auth.result(80200, "用户取消登录", null))
        }
        findViewById<View>(page.loginId)?.setOnClickListener {
            if (findViewById<CheckBox>(page.privacyCheckId)?.isChecked == true) login() else askAgreement()
        }
    }

    private fun login() {
        val page = auth.pageConfig ?: return
        findViewById<View>(page.loadingId)?.visibility = View.VISIBLE
        answer(auth.loginResult())
    }

    private fun answer(result: String) {
        val listener = auth.listener ?: return finish()
        auth.listener = null
        listener.onResult(result)
    }

    private fun askAgreement() {
        val page = auth.pageConfig ?: return
        val view = auth.viewConfig
        val dialog = Dialog(this)
        dialog.setContentView(page.dialogLayoutId)
        dialog.findViewById<TextView>(page.dialogIds[0])?.apply {
            val text = SpannableString(view?.dialogText ?: "")
            listOfNotNull(view?.ctLink, view?.customLink).forEach { (start, end, color) ->
                if (end <= text.length) text.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            this.text = text
            view?.let { setTextColor(it.dialogTextColor); textSize = it.dialogTextSize.toFloat() }
        }
        dialog.findViewById<View>(page.dialogIds[1])?.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(page.dialogIds[2])?.setOnClickListener {
            dialog.dismiss()
            findViewById<CheckBox>(page.privacyCheckId)?.isChecked = true
            login()
        }
        dialog.show()
    }
}
