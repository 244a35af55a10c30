/*
 * Tests acceleration end to end through the thunder_accelerator channel against a local API stub.
 * Before each test, the activity is launched, two game packages are installed, init runs and the
 * API client is pointed at the stub. A test then starts a game, runs the VPN service and checks
 * the engine's config and statistics, the events sent to Dart, the notification and the VPN's
 * allowed apps, as well as failures and stops. After each test, a still-running service is stopped
 * and awaited before the stub shuts down.
 */
package com.elnolia.qingfenggame

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import apistub.GameApiServer
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import com.evmeria.sdk.bean.NotificationData
import com.evmeria.sdk.callback.AcceleratingCallback
import com.evmeria.sdk.service.AccService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import unnamed.ApiClient

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone.VpnBuilder::class])
class AcceleratorTest {
    /**
     * JUnit creates a new instance for each test, so each test has its own stub, which stop()
     * shuts down.
     */
    private val server = GameApiServer().start()
    private lateinit var dart: Dart
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        // A null prepare result means VPN consent is already held, so starts go straight to the
        // service unless a test changes this.
        ShadowVpnService.setPrepareResult(null)
        dart = Dart.launch().second
        // the phone has the games that the tests accelerate
        Dart.installApp("com.tencent.tmgp.sgame")
        Dart.installApp("com.tencent.tmgp.pubgmhd")
        // init runs before resetBaseUrl, so the client ends up on the stub's address.
        dart.call("thunder_accelerator", "init")
        ApiClient.resetBaseUrl(server.url)
    }

    @After
    fun stop() {
        // Stopping and waiting here keeps the next test from starting while a service is still
        // live.
        if (Phone.running) {
            LSAccelerator.stopAcc()
            dart.waitFor { !Phone.running }
        }
        server.stop()
    }

    /**
     * Starts with isVip false unless told otherwise, and returns the whole reply, not just its
     * value.
     */
    private fun start(gameId: String, areaId: String, vip: Boolean = false) =
        dart.call("thunder_accelerator", "startAccelerator", mapOf("gameId" to gameId, "areaId" to areaId, "isVip" to vip))

    /**
     * Fails the test unless all three start events arrive. The defaults are game 1001 in area
     * 100101.
     */
    private fun startRunning(gameId: String = "1001", areaId: String = "100101") {
        start(gameId, areaId)
        Phone.runService(dart)
        assertTrue(dart.waitFor { dart.event("onStarted") != null && dart.event("onEffect") != null && dart.event("onAcceleratorTick") != null })
    }

    /**
     * Parses the engine's statistics, which hold the config it was given and fields such as
     * running, netMod, wifi and cellular.
     */
    private fun engine() = JSONObject(Phone.accService.getAccApi().GetStatics())

    /**
     * Returns the failure message, or null if no onStartFailure arrived while waiting.
     */
    private fun failure(): String? {
        dart.waitFor { dart.event("onStartFailure") != null }
        return dart.event("onStartFailure")?.get("msg") as String?
    }

    @Test
    fun startWithPermissionGranted() {
        startRunning()
        // onStarted carries the area id 100101, not the game id 1001.
        assertEquals("100101", dart.event("onStarted")!!["gameId"])
        val config = engine().getJSONObject("config")
        // The first tcp entry is the ss URL built from the stub's node for area 100101.
        assertEquals("ss://aes-256-gcm:cnpass1@127.0.0.1:18388?encrypt=true&noipv6=true",
            config.getJSONObject("server").getJSONArray("tcp").getString(0))
        // The area code, the three bandwidth limits in kilobytes and the two DNS servers all come
        // from the stub's data.
        assertEquals("CN", config.getJSONObject("game").getString("area"))
        assertEquals("{\"play_kb\":100,\"data_kb\":200,\"cdn_kb\":300}", config.getJSONObject("limit").toString())
        assertEquals(listOf("127.0.0.1:53", "127.0.0.2:53"), config.getJSONObject("server").getJSONArray("dns").let { a -> List(a.length()) { a.getString(it) } })
        // the pre-resolved hosts the config points the engine at
        val preload = JSONObject(File(app.getExternalFilesDir(null), "preload.txt").readText())
        assertEquals("[\"login.game.example=127.0.0.1,127.0.0.2\",\"cdn.game.example\"]", preload.getJSONArray("target").toString())
        // running is 1 while acceleration is on.
        assertEquals(1, engine().getInt("running"))
    }

    @Test
    fun startOnASocks5NodeSplitsItsBandwidth() {
        // Area 100201 of game 1002 is served by a socks5 node.
        startRunning("1002", "100201")
        val config = engine().getJSONObject("config")
        assertEquals("s5user:s5pass", config.getJSONObject("server").getJSONObject("auth").getString("s5"))
        // a part that is not a number counts 0
        assertEquals("{\"play_kb\":300,\"data_kb\":0,\"cdn_kb\":300}", config.getJSONObject("limit").toString())
    }

    @Test
    fun theTunnelCarriesOnlyInstalledApps() {
        startRunning()
        // Only the accelerated game's package is allowed, even though the second installed game is
        // present too.
        assertEquals(listOf("com.tencent.tmgp.sgame"), Phone.VpnBuilder.allowedApps)
        // The acceleration is stopped and awaited before the next start, as in stop().
        LSAccelerator.stopAcc()
        dart.waitFor { !Phone.running }
        // a fake-speed area carries the app itself alone
        dart.events.clear()
        Dart.installApp("com.tencent.ig")
        startRunning("1003", "100301")
        // The package installed just before is not among the allowed apps either.
        assertEquals(listOf(app.packageName), Phone.VpnBuilder.allowedApps)
        LSAccelerator.stopAcc()
        dart.waitFor { !Phone.running }
        // a game the phone lacks gets no tunnel, which would carry every app
        dart.events.clear()
        shadowOf(app.packageManager).deletePackage("com.tencent.tmgp.sgame")
        start("1001", "100101")
        Phone.runService(dart)
        // The failure message names the missing package.
        assertTrue(failure()!!.contains("com.tencent.tmgp.sgame"))
    }

    @Test
    fun startAsksForTheVpnPermission() {
        // A non-null prepare result makes ReqAccActivity open the consent screen.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        start("1001", "100101")
        Phone.answerVpnRequest(dart, consent = false)
        // Refusal is reported with the permission title as the failure message, as ReqAccActivity
        // sends it.
        assertEquals(app.getString(R.string.evmeria_proxy_permission_title), failure())

        // After a refusal, a new start still succeeds once consent is given.
        dart.events.clear()
        start("1001", "100101")
        Phone.answerVpnRequest(dart, consent = true)
        Phone.runService(dart)
        assertTrue(dart.waitFor { dart.event("onStarted") != null })
    }

    @Test
    fun startFailsWithoutAreaOrNode() {
        // An empty area id fails with the empty-area message.
        start("1001", "")
        assertEquals(app.getString(R.string.evmeria_empty_game_area), failure())
        dart.events.clear()
        // Area 100302 of game 1003 has no node in the stub's data.
        start("1003", "100302")
        assertEquals(app.getString(R.string.evmeria_no_acc_node), failure())
        // Neither failed start delivered any intent to the service.
        assertEquals(0, Phone.deliverServiceIntents())
    }

    @Test
    fun startOfAnUnknownGameFails() {
        // For a game id the stub does not know, the start's reply value is ACCELERATION_FAILED.
        assertEquals("ACCELERATION_FAILED", start("4040", "1").value)
    }

    @Test
    fun stateWhileRunningAndAfterStop() {
        startRunning()
        assertEquals(true, dart.call("thunder_accelerator", "isAccelerating").value)
        // The state calls report the game id 1001, while onStarted carried the area id.
        assertEquals("1001", dart.call("thunder_accelerator", "getAcceleratingGame").value)
        val effect = dart.call("thunder_accelerator", "getAcceleratingEffect").value as Map<*, *>
        assertTrue(effect["improved"] as Int > 0)
        assertTrue(dart.call("thunder_accelerator", "getAcceleratedTime").value as Long >= 0)

        dart.events.clear()
        // Read before the stop, to check that stopping adds exactly one to processExits.
        val exits = Phone.processExits
        // stopAccelerator replies null at once; the stop itself ends later, with onStopped.
        assertNull(dart.call("thunder_accelerator", "stopAccelerator").value)
        assertTrue(dart.waitFor { dart.event("onStopped") != null })
        val types = dart.events.map { it["type"] }
        // A last tick with timeLong 0 comes before onStopped.
        assertEquals(0L, dart.events[types.indexOf("onAcceleratorTick")]["timeLong"])
        assertTrue(types.indexOf("onAcceleratorTick") < types.indexOf("onStopped"))
        assertEquals(exits + 1, Phone.processExits)
        // After the stop, every state call returns its empty value: false, null, zero effect and 0
        // time.
        assertEquals(false, dart.call("thunder_accelerator", "isAccelerating").value)
        assertNull(dart.call("thunder_accelerator", "getAcceleratingGame").value)
        assertEquals(mapOf("ping" to 0, "loss" to 0, "improved" to 0), dart.call("thunder_accelerator", "getAcceleratingEffect").value)
        assertEquals(0L, dart.call("thunder_accelerator", "getAcceleratedTime").value)
    }

    @Test
    fun setDoubleChannelSwitchesTheEngineMode() {
        startRunning()
        // netMod is 3 by default, 2 with double channel enabled and 3 again once it is disabled.
        // Each change reaches the engine only after the service runs again.
        assertEquals(3, engine().getInt("netMod"))
        dart.call("thunder_accelerator", "setDoubleChannel", mapOf("enabled" to true))
        Phone.runService(dart)
        assertEquals(2, engine().getInt("netMod"))
        dart.call("thunder_accelerator", "setDoubleChannel", mapOf("enabled" to false))
        Phone.runService(dart)
        assertEquals(3, engine().getInt("netMod"))
    }

    @Test
    fun engineEventsUpdateTheNotification() {
        startRunning()
        val service = Phone.accService
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Reads the body text of notification 1.
        fun text() = nm.getNotification(1).extras.getCharSequence("android.text").toString()
        // LocalNetType with no value answers UNKNOWN.
        assertEquals("UNKNOWN", service.onEvent("LocalNetType", null))

        // Status 1 sets the high-delay text and shows one toast. A repeated 1 shows no second
        // toast, and status 2 changes the text without a toast.
        service.onEvent("localnetstatus", "1")
        dart.idle()
        assertEquals(app.getString(R.string.evmeria_delay_high), text())
        assertEquals(1, ShadowToast.shownToastCount())
        service.onEvent("localnetstatus", "1")
        dart.idle()
        assertEquals(1, ShadowToast.shownToastCount())
        service.onEvent("localnetstatus", "2")
        dart.idle()
        assertEquals(app.getString(R.string.evmeria_net_unstatable), text())
        assertEquals(1, ShadowToast.shownToastCount())
        // ten minutes on, a high delay shows the toast again
        AccService::class.java.getDeclaredField("lastDelayAlertTime").apply { isAccessible = true }
            .set(service, System.currentTimeMillis() - 600_001L)
        // lastDelayAlertTime was moved back by 600001 ms, one millisecond past ten minutes, so
        // this high delay shows a toast again.
        service.onEvent("localnetstatus", "1")
        dart.idle()
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun networkCheckTellsTheEngineOfALostNetwork() {
        startRunning()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Wi-Fi is reported disconnected, and onLost is sent to NetMonitor's callbacks, which are
        // found by the class-name prefix of its callback class. The test waits up to 5 seconds for
        // the engine to show both wifi and cellular at 0.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        cm.networkCallbacks.filter { it.javaClass.name.startsWith("unnamed.NetMonitor") }.forEach { it.onLost(ShadowNetwork.newInstance(50)) }
        assertTrue(dart.waitFor(5000) { engine().getInt("wifi") == 0 && engine().getInt("cellular") == 0 })
    }

    @Test
    fun notificationStopActionStops() {
        startRunning()
        // The foreground notification's first action is stop, and sending its PendingIntent ends
        // the acceleration.
        val notification = shadowOf(Phone.accService).lastForegroundNotification
        assertEquals(app.getString(R.string.evmeria_stop), notification.actions[0].title)
        notification.actions[0].actionIntent.send()
        assertTrue(dart.waitFor { dart.event("onStopped") != null })
    }

    @Test
    fun setNotificationIsTheServicesNotification() {
        val own = Notification.Builder(app, "game").setSmallIcon(R.mipmap.evmeria_icon_notification).setContentTitle("mine").build()
        // A notification given through setNotification becomes the foreground one under its own
        // id, 7. It is reset to null afterwards.
        LSAccelerator.setNotification(NotificationData(7, own))
        startRunning()
        assertEquals(7, shadowOf(Phone.accService).lastForegroundNotificationId)
        LSAccelerator.setNotification(null)
    }

    @Test
    fun removingTheAcceleratedGameStops() {
        startRunning()
        // A package-removed broadcast for the accelerated game stops the acceleration.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.tencent.tmgp.sgame")))
        assertTrue(dart.waitFor { dart.event("onStopped") != null })
    }

    @Test
    fun setAccCallbackReplaysARunningAcceleration() {
        startRunning()
        val seen = mutableListOf<String>()
        // A callback set during a running acceleration is told at once of its start and then its
        // effect, both with area id 100101.
        LSAccelerator.setAccCallback(object : AcceleratingCallback {
            override fun onStarted(gameId: String) { seen += "started $gameId" }
            override fun onEffect(gameId: String, ping: Int, loss: Int, improved: Int) { seen += "effect $gameId" }
            override fun onAcceleratorTick(gameId: String, timeLong: Long, timeString: String) {}
            override fun onStartFailure(gameId: String, msg: String) {}
            override fun onStopped(gameId: String) {}
        })
        assertEquals(listOf("started 100101", "effect 100101"), seen)
    }
}
