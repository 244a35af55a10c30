/*
 * Stand-in for the China Telecom one-key login SDK (sign-in service, not served). No network: it
 * answers from what it is handed and from what the phone reports (its number and operator from
 * TelephonyManager, mobile data from ConnectivityManager), with the JSON its listeners receive
 * ("result" 0 on success, "msg", "data", "reqId").
 */
package cn.com.chinatelecom.account.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import cn.com.chinatelecom.account.sdk.ui.AuthActivity
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONObject

/**
 * One shared instance holds the application context from init, and openAuthActivity stores the
 * configs and listener that AuthActivity reads, so init must come first or pre-login answers
 * -10001 and the shown number stays empty. Masking keeps the first three and last four characters
 * (13812345678 gives 138****5678), and a number under seven characters stays whole. The access
 * code is a random dashless UUID, not one issued by an operator, and getCtPrivacyUrl gives a fixed
 * address on a reserved example domain.
 */
class CtAuth private constructor() {
    private var context: Context? = null
    internal var pageConfig: AuthPageConfig? = null
    internal var viewConfig: AuthViewConfig? = null
    internal var listener: ResultListener? = null
    internal var authActivity: WeakReference<Activity>? = null

    fun init(context: Context, appId: String, appSecret: String, isDebug: Boolean) {
        require(appId.isNotEmpty() && appSecret.isNotEmpty()) { "appId and appSecret are required" }
        this.context = context.applicationContext
    }

    fun requestPreLogin(settings: Any?, listener: ResultListener) {
        val ctx = context
        val number = ctx?.let { phoneNumber(it) }
        listener.onResult(
            when {
                ctx == null -> result(-10001, "SDK未初始化", null)
                number.isNullOrEmpty() -> result(-10002, "未获取到本机号码", null)
                else -> result(0, "成功", JSONObject().put("maskedMobile", mask(number)).put("operatorType", operatorType ?: ""))
            }
        )
    }

    fun openAuthActivity(activity: Activity, pageConfig: AuthPageConfig, viewConfig: AuthViewConfig, listener: ResultListener) {
        this.pageConfig = pageConfig
        this.viewConfig = viewConfig
        this.listener = listener
        activity.startActivity(Intent(activity, AuthActivity::class.java))
    }

    fun finishAuthActivity() {
        authActivity?.get()?.finish()
        authActivity = null
    }

    val isMobileDataEnabled: Boolean
        get() {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            return manager.allNetworks.any {
                manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            }
        }

    /** "CT", "CM" or "CU" by the SIM's operator code, null for another or none. */
    val operatorType: String?
        get() {
            val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            return when (tm.simOperator) {
                "46003", "46005", "46011" -> "CT"
                "46000", "46002", "46004", "46007", "46008" -> "CM"
                "46001", "46006", "46009" -> "CU"
                else -> null
            }
        }

    /** The login answer for the page's login button. */
    internal fun loginResult(): String {
        val number = context?.let { phoneNumber(it) }
        if (number.isNullOrEmpty()) return result(-10002, "未获取到本机号码", null)
        val data = JSONObject()
            .put("accessCode", UUID.randomUUID().toString().replace("-", ""))
            .put("operatorType", operatorType ?: "")
            .put("mobile", mask(number))
        return result(0, "成功", data)
    }

    internal fun maskedNumber(): String = context?.let { phoneNumber(it) }?.let { mask(it) } ?: ""

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun phoneNumber(context: Context): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
    } catch (e: SecurityException) {
        null
    }

    private fun mask(number: String): String =
        if (number.length < 7) number else number.take(3) + "****" + number.takeLast(4)

    internal fun result(code: Int, msg: String, data: JSONObject?): String {
        val json = JSONObject().put("result", code).put("msg", msg).put("reqId", UUID.randomUUID().toString())
        if (data != null) json.put("data", data)
        return json.toString()
    }

    companion object {
        private val instance = CtAuth()

        fun getInstance(): CtAuth = instance

        fun getCtPrivacyUrl(): String = "https://ct-account.example/privacy.html"
    }

    fun openWebviewActivity(context: Context, url: String, title: String) {
        val intent = Intent(context, PrivacyWebviewActivity::class.java)
            .putExtra("url", url)
            .putExtra("title", title)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
