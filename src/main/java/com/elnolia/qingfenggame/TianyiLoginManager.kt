/*
 * Connects a Flutter method channel to the CtAuth one-click login SDK. Dart calls enter through
 * handleMethodCall, which routes them to SDK setup, pre-login and a customized auth page. The
 * SDK's JSON result strings are flattened into maps by the two parsers before they go back on the
 * channel. Opening the auth page also registers a lifecycle callback that catches the page when it
 * resumes, keeps its decor view for the privacy-checkbox queries and wires up the WeChat and QQ
 * icons. A tap on an icon needs the checkbox ticked, or the user's consent in a dialog; the page
 * is then closed and onThirdPartyLoginClick is sent to Dart.
 */
package com.elnolia.qingfenggame

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import cn.com.chinatelecom.account.sdk.AuthPageConfig
import cn.com.chinatelecom.account.sdk.AuthViewConfig
import cn.com.chinatelecom.account.sdk.CtAuth
import cn.com.chinatelecom.account.sdk.ResultListener

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class TianyiLoginManager(private val context: Context) {
    companion object {
        private const val TAG = "TianyiLoginManager"
    }
    
    /**
     * Set from outside this class and used only to push onThirdPartyLoginClick to Dart; while it
     * is null that event is dropped.
     */
    var methodChannel: MethodChannel? = null
    /**
     * Bound to the main looper, so the delayed icon binding, the dialog and channel invokes all
     * run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 原生授权页 DecorView 引用（用于同步/查询隐私协议勾选状态）
    private var authPageDecorView: View? = null
    /**
     * Holds the callback registered by the latest open, so the next open can unregister it first
     * instead of stacking callbacks.
     */
    private var authPageCallbacks: Application.ActivityLifecycleCallbacks? = null

    fun isPrivacyChecked(): Boolean {
        // False whenever no page is bound or the checkbox is missing. The reference is dropped
        // when the bound page is destroyed.
        val cb = authPageDecorView?.findViewById<CheckBox>(R.id.cb_privacy)
        return cb?.isChecked == true
    }

    fun setPrivacyChecked() {
        // Does nothing if no auth page is bound or the layout has no cb_privacy, so a Dart call
        // made before the page is bound has no effect.
        val cb = authPageDecorView?.findViewById<CheckBox>(R.id.cb_privacy)
        cb?.isChecked = true
    }
    
    fun initSDK(appId: String, appSecret: String, isDebug: Boolean): Map<String, Any> {
        // Only empty strings are caught here; null arguments are rejected earlier in
        // handleMethodCall with INVALID_PARAMS.
        if (appId.isEmpty() || appSecret.isEmpty()) {
            return mapOf("success" to false, "message" to "appId和appSecret不能为空")
        }
        try {
            // The application context is passed so the SDK does not hold on to an Activity.
            CtAuth.getInstance().init(context.applicationContext, appId, appSecret, isDebug)
            return mapOf("success" to true, "message" to "SDK初始化成功")
        } catch (e: Exception) {
            // Init failures come back as a normal result map with success false, not as a channel
            // error.
            return mapOf("success" to false, "message" to "初始化天翼SDK失败: ${e.message}")
        }
    }
    
    fun preLogin(result: MethodChannel.Result) {
        try {
            // The Dart result is completed later from the SDK listener; the catch only covers
            // exceptions thrown while the request is being made.
            CtAuth.getInstance().requestPreLogin(null, object : ResultListener {
                override fun onResult(resultStr: String) {
                    result.success(parsePreLoginResult(resultStr))
                }
            })
        } catch (e: Exception) {
            result.error("PRELOGIN_FAILED", "预登录失败: ${e.message}", null)
        }
    }
    fun openAuthActivity(activity: Activity, result: MethodChannel.Result) {
        try {
            val authConfig = AuthPageConfig.Builder()
                .setAuthActivityLayoutId(R.layout.custom_auth_page)
                .setAuthActivityViewIds(
                    R.id.btn_back,
                    R.id.tv_phone,
                    0,
                    R.id.btn_login,
                    R.id.img_loading,
                    R.id.tv_login_text,
                    R.id.tv_other_login,
                    R.id.cb_privacy,
                    R.id.tv_privacy_link
                )
                .setPrivacyDialogLayoutId(R.layout.ct_account_privacy_dialog)
                .setPrivacyDialogViewIds(
                    R.id.ct_account_dialog_privacy_content,
                    R.id.ct_account_dialog_cancel,
                    R.id.ct_account_dialog_confirm
                )
                .setWebviewActivityLayoutId(R.layout.ct_account_privacy_webview_activity)
                .setWebviewActivityViewIds(
                    R.id.ct_account_webview_goback,
                    R.id.ct_account_progressbar_gradient,
                    R.id.ct_account_webview
                )

            // In the dialog text, the first title's 《 is at index 5 and its 》 at 19, and the
            // second title runs from 《 at 20 to 》 at 34, so the link ranges 5–20 and 20–35 sit on
            // the two titles.
            val viewConfig = AuthViewConfig.Builder()
                .setPrivacyTextView(R.id.tv_privacy_link, getPrivacyAgreementConfig(activity))
                .setDialogPrivacyText(
                    R.id.ct_account_dialog_privacy_content,
                    "登录即同意《天翼账号服务协议与隐私政策》《示例应用用户协议与隐私政策》，并授权示例应用获取本机号码",
                    0xB3FFFFFF.toInt(), 14
                )
                .setDialogCtAccountPrivacyProtocolLink(5, 20, 0xFF25DEFF.toInt())
                .setDialogCustomPrivacyProtocolLink(
                    20, 35, 0xFF25DEFF.toInt(),
                    "https://app-vendor.example/protocol/linkpage.html",
                    "协议及隐私"
                )

            CtAuth.getInstance().openAuthActivity(activity, authConfig.build(), viewConfig.build(), object : ResultListener {
                // Called once the user finishes on the SDK page; the parsed map or the parse error
                // completes the pending Dart result.
                override fun onResult(resultStr: String) {
                    Log.i(TAG, "授权页面结果已返回")
                    try {
                        val eventData = parseLoginResult(resultStr)
                        result.success(eventData)
                    } catch (e: Exception) {
                        Log.e(TAG, "解析授权结果失败", e)
                        result.error("PARSE_RESULT_FAILED", "解析授权结果失败: ${e.message}", null)
                    } finally {
                        // In finally, so the auth page closes whether parsing succeeded or threw.
                        CtAuth.getInstance().finishAuthActivity()
                    }
                }
            })

            // Registered right after the open request, so the callback is in place to catch the
            // auth page's resume.
            setupThirdPartyClickListeners(activity)
        } catch (e: Exception) {
            result.error("OPEN_AUTH_FAILED", "打开授权页面失败: ${e.message}", null)
        }
    }

    private fun setupThirdPartyClickListeners(activity: Activity) {
        val application = activity.application
        // The SDK gives no handle to its page views here, so the first resumed activity other than
        // MainActivity is taken as the auth page. The callback stays until that page is destroyed,
        // then drops it and unregisters itself; each open replaces the callback of the one before.
        authPageCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
        authPageCallbacks = object : Application.ActivityLifecycleCallbacks {
            private var authPage: Activity? = null
            override fun onActivityResumed(act: Activity) {
                // The authPage check means only the first resumed page gets bound; the SDK's
                // privacy WebView, or a return to the auth page, does not rebind.
                if (act is MainActivity || authPage != null) return
                authPage = act
                bindIconClicks(act)
            }
            override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(act: Activity) {}
            override fun onActivityPaused(act: Activity) {}
            override fun onActivityStopped(act: Activity) {}
            override fun onActivitySaveInstanceState(act: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(act: Activity) {
                // Other activities being destroyed, such as the privacy WebView, leave the bound
                // reference alone.
                if (act !== authPage) return
                authPageDecorView = null
                application.unregisterActivityLifecycleCallbacks(this)
            }
        }
        application.registerActivityLifecycleCallbacks(authPageCallbacks)
    }

    private fun bindIconClicks(act: Activity) {
        // Runs 300 ms after the page resumes; lookups that find no view return null, and the ?.
        // calls then skip that icon.
        mainHandler.postDelayed({
            try {
                val decorView = act.window.decorView
                // Kept so isPrivacyChecked and setPrivacyChecked can reach the page's checkbox
                // until the page is destroyed.
                this.authPageDecorView = decorView

                val ivWechat = decorView.findViewById<ImageView>(R.id.iv_login_wechat)
                val ivQQ = decorView.findViewById<ImageView>(R.id.iv_login_qq)

                val wechatInstalled = isAppInstalled(act, "com.tencent.mm")
                val qqInstalled = isAppInstalled(act, "com.tencent.mobileqq")
                Log.i(TAG, "原生授权页安装状态检测: 微信=$wechatInstalled, QQ=$qqInstalled")

                // An icon whose app is missing is hidden rather than left without a listener, so
                // it never shows as a dead button.
                if (wechatInstalled) {
                    ivWechat?.setOnClickListener {
                        Log.i(TAG, "用户点击微信登录图标")
                        handleThirdPartyTap(act, "wechat")
                    }
                } else ivWechat?.visibility = View.GONE

                if (qqInstalled) {
                    ivQQ?.setOnClickListener {
                        Log.i(TAG, "用户点击QQ登录图标")
                        handleThirdPartyTap(act, "qq")
                    }
                } else ivQQ?.visibility = View.GONE

                // The container is taken from the WeChat icon's parent; if that icon is missing
                // from the layout, no siblings are hidden.
                val parent = ivWechat?.parent
                val layout = if (parent is ViewGroup) parent else null
                // When at least one app is missing, every non-ImageView child (for example
                // separators or labels) is hidden. For instance, with WeChat installed and QQ
                // missing, the QQ icon and all non-image siblings are gone and only the WeChat
                // icon stays, with its listener.
                if (layout != null && (!wechatInstalled || !qqInstalled)) {
                    val childCount = layout.childCount
                    for (i in 0 until childCount) {
                        val child = layout.getChildAt(i)
                        if (child !is ImageView) child.visibility = View.GONE
                    }
                }

                Log.i(TAG, "第三方登录图标绑定完成: wechat=$wechatInstalled, qq=$qqInstalled")
            } catch (e: Exception) {
                Log.e(TAG, "绑定第三方登录图标点击事件失败: ${e.message}")
            }
        }, 300)
    }

    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Success means the package is known to the package manager; the returned info is not
            // used.
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun handleThirdPartyTap(act: Activity, type: String) {
        // With the box already ticked, the login goes ahead with no dialog.
        if (isPrivacyChecked()) {
            proceedThirdPartyLogin(act, type)
            return
        }
        mainHandler.post {
            // Gets two lambdas: the first ticks the page checkbox and then continues the login;
            // the second only logs, leaving the auth page open.
            val dialog = AgreementDialog(
                act,
                {
                    setPrivacyChecked()
                    proceedThirdPartyLogin(act, type)
                },
                {
                    Log.i(TAG, "用户不同意隐私协议，留在一键登录页")
                }
            )
            dialog.show()
        }
    }

    private fun proceedThirdPartyLogin(act: Activity, type: String) {
        // A failure to close the page is only logged, so Dart still gets the tap event.
        try { CtAuth.getInstance().finishAuthActivity() } catch (e: Exception) {
            Log.w(TAG, "关闭授权页异常: ${e.message}")
        }
        mainHandler.post {
            // The event carries only the type, "wechat" or "qq"; Dart is left to run the actual
            // third-party login.
            methodChannel?.invokeMethod("onThirdPartyLoginClick", mapOf("type" to type))
        }
    }

    fun quitLoginPage(): Map<String, Any> {
        return try {
            CtAuth.getInstance().finishAuthActivity()
            mapOf("success" to true)
        } catch (e: Exception) {
            mapOf("success" to false, "message" to "关闭登录界面失败: ${e.message}")
        }
    }

    fun isMobileDataEnabled(): Boolean {
        return try {
            // Any SDK exception is reported as false, so Dart cannot tell "data off" apart from
            // "query failed".
            CtAuth.getInstance().isMobileDataEnabled
        } catch (e: Exception) {
            false
        }
    }

    fun getOperatorType(): String? {
        return try {
            // Null on failure, which is sent to Dart as-is by handleMethodCall.
            CtAuth.getInstance().operatorType
        } catch (e: Exception) {
            null
        }
    }

    internal fun parsePreLoginResult(resultStr: String): Map<String, Any> {
        return try {
            val json = JSONObject(resultStr)
            // A missing "result" gives -1, so success and canOneClickLogin are both false. For
            // example, {"result":0,"msg":"ok"} yields success true, resultCode 0 and message "ok".
            val resultCode = json.optInt("result", -1)
            val msg = json.optString("msg", "")
            // optString returns a nested object as its JSON text, so data is re-parsed below
            // whether the SDK sends it as a string or as an object.
            val data = json.optString("data", "")
            val reqId = json.optString("reqId", "")

            val eventData = mutableMapOf<String, Any>(
                "success" to (resultCode == 0),
                "canOneClickLogin" to (resultCode == 0),
                "message" to msg,
                "resultCode" to resultCode
            )

            // Inner fields are added only when non-empty, so Dart sees missing keys rather than
            // empty strings; a malformed data payload is ignored, and the top-level fields are
            // still returned.
            if (data.isNotEmpty()) {
                try {
                    val dataJson = JSONObject(data)
                    val maskedMobile = dataJson.optString("maskedMobile")
                    if (maskedMobile.isNotEmpty()) eventData["maskedMobile"] = maskedMobile
                    val operatorType = dataJson.optString("operatorType")
                    if (operatorType.isNotEmpty()) eventData["operatorType"] = operatorType
                    val accessCode = dataJson.optString("accessCode")
                    if (accessCode.isNotEmpty()) eventData["accessCode"] = accessCode
                } catch (e: Exception) {
                    // ignore
                }
            }
            if (reqId.isNotEmpty()) eventData["reqId"] = reqId
            eventData.toMap()
        } catch (e: Exception) {
            // Reached only when the whole string is not valid JSON; the shape matches the success
            // map, so Dart can read the same keys.
            mapOf(
                "success" to false,
                "canOneClickLogin" to false,
                "message" to "解析预登录结果失败",
                "resultCode" to -1
            )
        }
    }

    private fun parseLoginResult(resultStr: String): Map<String, Any> {
        return try {
            val json = JSONObject(resultStr)
            // Same rules as parsePreLoginResult: a missing result code is -1, and only non-empty
            // data fields and reqId are added.
            val resultCode = json.optInt("result", -1)
            val msg = json.optString("msg", "")
            val data = json.optString("data", "")
            val reqId = json.optString("reqId", "")

            val eventData = mutableMapOf<String, Any>(
                "success" to (resultCode == 0),
                "message" to msg,
                "resultCode" to resultCode
            )

            if (data.isNotEmpty()) {
                try {
                    val dataJson = JSONObject(data)
                    val accessCode = dataJson.optString("accessCode")
                    if (accessCode.isNotEmpty()) eventData["accessCode"] = accessCode
                    val authCode = dataJson.optString("authCode")
                    if (authCode.isNotEmpty()) eventData["authCode"] = authCode
                    val operatorType = dataJson.optString("operatorType")
                    if (operatorType.isNotEmpty()) eventData["operatorType"] = operatorType
                    val mobile = dataJson.optString("mobile")
                    if (mobile.isNotEmpty()) eventData["mobile"] = mobile
                } catch (e: Exception) {
                    // ignore
                }
            }
            if (reqId.isNotEmpty()) eventData["reqId"] = reqId
            eventData.toMap()
        } catch (e: Exception) {
            // Fixed failure map for an unparseable login string; it still completes the Dart
            // result as a success call.
            mapOf(
                "success" to false,
                "message" to "解析登录结果失败",
                "resultCode" to -1
            )
        }
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSDK" -> {
                val appId = call.argument<String>("appId")
                val appSecret = call.argument<String>("appSecret")
                // isDebug defaults to false when it is missing from the arguments.
                val isDebug = call.argument<Boolean>("isDebug") ?: false
                if (appId != null && appSecret != null) {
                    result.success(initSDK(appId, appSecret, isDebug))
                } else {
                    result.error("INVALID_PARAMS", "appId和appSecret不能为空", null)
                }
            }
            "preLogin" -> {
                preLogin(result)
            }
            "openAuthActivity" -> {
                // Works only when this manager was built with an Activity as its context; an
                // application context lands in NO_ACTIVITY.
                val activity = context as? Activity
                if (activity == null) {
                    result.error("NO_ACTIVITY", "无法获取Activity实例", null)
                    return
                }
                openAuthActivity(activity, result)
            }
            "quitLoginPage" -> result.success(quitLoginPage())
            "isMobileDataEnabled" -> result.success(isMobileDataEnabled())
            "getOperatorType" -> result.success(getOperatorType())
            "isPrivacyChecked" -> result.success(isPrivacyChecked())
            "setPrivacyChecked" -> {
                // No result value; whether a page was actually bound cannot be seen from Dart.
                setPrivacyChecked()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
    
    // 隐私协议配置（天翼SDK内置WebView）
    private fun getPrivacyAgreementConfig(context: Context): SpannableStringBuilder {
        val agreementText = "您已阅读并同意《天翼账号服务协议与隐私政策》《示例应用用户协议与隐私政策》"
        val spannableString = SpannableStringBuilder(agreementText)
        // Both titles in this text get their link span and the same color instance applied to
        // them.
        val textColor = Color.parseColor("#25DEFF")
        val foregroundColorSpan = ForegroundColorSpan(textColor)

        val ctFirst = "《天翼账号"
        val ctLast = "》"
        // 《 of the first title is at index 7 and its 》 at 21, so ctStart is 7 and ctEnd is 22.
        val ctStart = agreementText.indexOf(ctFirst)
        val ctEnd = agreementText.indexOf(ctLast, ctStart) + ctLast.length

        val customFirst = "《示例应用"
        val customLast = "》"
        val customStart = agreementText.indexOf(customFirst)
        // The second title starts right after, at 22, and its 》 is at 36, so customEnd is 37, the
        // end of the text.
        val customEnd = agreementText.indexOf(customLast, customStart) + customLast.length

        // The SDK's own privacy page URL is used for the first title; the second title links to a
        // fixed page.
        val ctUrl = CtAuth.getCtPrivacyUrl()

        val ctClickableSpan = CtClickableSpan(context, ctUrl, "服务与隐私协议", 0xFF25DEFF.toInt())
        spannableString.setSpan(ctClickableSpan, ctStart, ctEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(foregroundColorSpan, ctStart, ctEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val customClickableSpan = CtClickableSpan(context, "https://app-vendor.example/protocol/linkpage.html", "示例应用用户协议与隐私政策", 0xFF25DEFF.toInt())
        spannableString.setSpan(customClickableSpan, customStart, customEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(foregroundColorSpan, customStart, customEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    // 协议点击链接：在天翼SDK WebView中打开，无下划线
    private class CtClickableSpan(
        private val context: Context,
        private val detailsUrl: String,
        private val name: String,
        private val textColor: Int
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                // Errors are only logged, so a tap that fails to open the WebView leaves the user
                // on the auth page.
                CtAuth.getInstance().openWebviewActivity(context, detailsUrl, name)
            } catch (e: Exception) {
                Log.e(TAG, "使用天翼SDK WebView也失败: ${e.message}")
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            // A color of 0 leaves the paint's current color unchanged; the underline is removed in
            // every case.
            if (textColor != 0) ds.color = textColor
            ds.isUnderlineText = false
        }
    }
    
    fun cleanup() {
    }
}
