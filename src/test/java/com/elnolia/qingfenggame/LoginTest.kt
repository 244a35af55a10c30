/*
 * Drives the tianyi_login channel and its AuthActivity page through MainActivity. Before each test
 * the app is launched and the phone is given a line number and SIM operator, from which the masked
 * number and "CT" are expected. openPage runs initSDK, sends openAuthActivity without waiting,
 * builds the page from the intent MainActivity started and runs its delayed work. Its reply is
 * only answered later, by the page's login button. Other tests cover argument checks, the privacy
 * box and dialog, the third-party icons, network facts and the parsing of results.
 */
package com.elnolia.qingfenggame

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import cn.com.chinatelecom.account.sdk.ui.AuthActivity
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        Dart.launch().let { (a, d) -> activity = a; dart = d }
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // From these, the tests expect the masked number 138****5678 and the operator type CT.
        tm.setLine1Number("13812345678")
        tm.setSimOperator("46011")
    }

    private fun login(method: String, arguments: Map<String, Any?>? = null) = dart.call("tianyi_login", method, arguments)

    private fun init() = login("initSDK", mapOf("appId" to "app", "appSecret" to "secret", "isDebug" to true))

    @Test
    fun initSdkChecksItsArguments() {
        assertEquals(true, (init().value as Map<*, *>)["success"])
        // An empty appId answers with success false, but a missing appSecret gives an
        // INVALID_PARAMS error instead of an answer.
        assertEquals(false, (login("initSDK", mapOf("appId" to "", "appSecret" to "s")).value as Map<*, *>)["success"])
        assertEquals("INVALID_PARAMS", login("initSDK", mapOf("appId" to "app")).errorCode)
    }

    @Test
    fun preLoginNeedsInit() {
        // Before initSDK, preLogin answers that one-click login is not possible rather than
        // failing.
        assertEquals(false, (login("preLogin").value as Map<*, *>)["canOneClickLogin"])
        init()
        val reply = login("preLogin").value as Map<*, *>
        assertEquals(true, reply["canOneClickLogin"])
        // The masking keeps the first three and the last four digits: 13812345678 becomes
        // 138****5678.
        assertEquals("138****5678", reply["maskedMobile"])
        assertEquals("CT", reply["operatorType"])
    }

    /** Opens the login page from MainActivity and lets the phone show it. */
    private fun openPage(): Pair<Dart.Reply, AuthActivity> {
        init()
        val reply = Dart.Reply()
        // Sent without waiting, because this reply only comes once the page's login button is
        // pressed.
        dart.messenger.send("tianyi_login", "openAuthActivity", null, reply)
        // Robolectric does not start activities by itself, so the page is built from the intent
        // MainActivity asked to start.
        val page = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Runs 300 ms of main looper time, so work the page posts with a delay has happened before
        // the test goes on.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return reply to page
    }

    @Test
    fun loginButtonAnswersOnceThePrivacyBoxIsTicked() {
        val (reply, page) = openPage()
        // The privacy box starts unticked, and setPrivacyChecked ticks it from Dart.
        assertEquals(false, login("isPrivacyChecked").value)
        login("setPrivacyChecked")
        assertEquals(true, login("isPrivacyChecked").value)
        page.findViewById<View>(R.id.btn_login).performClick()
        dart.waitFor { reply.done }
        val result = reply.value as Map<*, *>
        assertEquals(true, result["success"])
        assertEquals("138****5678", result["mobile"])
        // Only the length of the access code is checked, since its content differs on each run.
        assertEquals(32, (result["accessCode"] as String).length)
        assertTrue(page.isFinishing)
    }

    @Test
    fun openAuthActivityNeedsAnActivity() {
        val reply = Dart.Reply()
        // A manager built on the application alone has no activity to start the page from.
        TianyiLoginManager(app).handleMethodCall(MethodCall("openAuthActivity", null), reply)
        assertEquals("NO_ACTIVITY", reply.errorCode)
    }

    @Test
    fun thirdPartyIconsHideWithoutTheirApps() {
        val page = openPage().second
        // Neither the WeChat nor the QQ package is installed, so both icons and the other-login
        // text are hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_login_wechat).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_login_qq).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_other_login).visibility)
    }

    @Test
    fun thirdPartyTapAsksForTheAgreement() {
        Dart.installApp("com.tencent.mm")
        Dart.installApp("com.tencent.mobileqq")
        val page = openPage().second
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_login_qq).visibility)

        // Declining the agreement dialog leaves the page open and sends nothing to Dart.
        page.findViewById<View>(R.id.iv_login_qq).performClick()
        dart.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        dart.idle()
        assertFalse(page.isFinishing)
        assertTrue(dart.platformCalls.isEmpty())

        page.findViewById<View>(R.id.iv_login_wechat).performClick()
        dart.idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dart.idle()
        assertTrue(page.findViewById<CheckBox>(R.id.cb_privacy).isChecked)
        assertEquals(listOf("onThirdPartyLoginClick" to mapOf("type" to "wechat")), dart.platformCalls.toList())
        assertTrue(page.isFinishing)
    }

    @Test
    fun quitLoginPageClosesThePage() {
        val page = openPage().second
        assertEquals(mapOf("success" to true), login("quitLoginPage").value)
        assertTrue(page.isFinishing)
    }

    @Test
    fun phoneFacts() {
        init()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no networks, mobile data counts as off. A connected mobile network with cellular
        // transport makes it count as on.
        cm.clearAllNetworks()
        assertEquals(false, login("isMobileDataEnabled").value)
        val cellular = ShadowNetwork.newInstance(30)
        cm.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        assertEquals(true, login("isMobileDataEnabled").value)
        // Comes from the SIM operator set in launch.
        assertEquals("CT", login("getOperatorType").value)
    }

    @Test
    fun resultParsing() {
        val manager = TianyiLoginManager(app)
        // Text that is not JSON gives success false and resultCode -1 instead of throwing.
        val broken = manager.parsePreLoginResult("not json")
        assertEquals(false, broken["success"])
        assertEquals(-1, broken["resultCode"])
        val nested = manager.parsePreLoginResult("""{"result":0,"data":{"maskedMobile":"138****5678"}}""")
        val asText = manager.parsePreLoginResult("""{"result":0,"data":"{\"maskedMobile\":\"138****5678\"}"}""")
        assertEquals("138****5678", nested["maskedMobile"])
        // The data field may be an object or a JSON string holding one, and both give the same
        // map.
        assertEquals(nested, asText)
    }
}
