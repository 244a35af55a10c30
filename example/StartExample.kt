/*
 * Runs the app end to end in one Robolectric test and prints each call and reply. It starts a
 * local API stub, gives the phone two installed games, traffic counters, a line number and an
 * OAID, then launches MainActivity. It then plays the Dart side on the thunder_accelerator and
 * tianyi_login channels. The acceleration part runs in a fixed order: init, then pointing the API
 * client at the stub, then start, VPN consent and a service run, then stop, and only then shutting
 * the stub down.
 */
package com.elnolia.qingfenggame

import android.telephony.TelephonyManager
import apistub.GameApiServer
import com.github.gzuliyujiang.oaid.DeviceID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.ApiClient

/**
 * The app's start: launches MainActivity under Robolectric and plays the Dart side of its
 * channels, printing each call and its reply. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone.VpnBuilder::class, Phone.TrafficCounters::class])
class StartExample {
    /**
     * Assigned in run before the first send.
     */
    private lateinit var dart: Dart

    /**
     * Prints the call, with an empty string when there are no arguments, and the whole reply, but
     * returns only the reply's value.
     */
    private fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = dart.call(channel, method, arguments)
        println(">>> $channel.$method ${arguments ?: ""}\n<<< $reply")
        return reply.value
    }

    /**
     * How many of dart.events have been printed so far, so each event is printed once.
     */
    private var printed = 0

    private fun printEvents() {
        // Example: with 3 already printed and 5 in the list, only the 4th and 5th are printed.
        dart.events.drop(printed).forEach { println("event $it") }
        printed = dart.events.size
    }

    @Test
    fun run() {
        // The stub answers the API calls made between resetBaseUrl and stop.
        val server = GameApiServer().start()
        // the phone: two games of the service's list installed, an identifier, traffic, a number
        Dart.installApp("com.tencent.tmgp.sgame", "王者荣耀")
        Dart.installApp("com.tencent.ig", "PUBG MOBILE")
        Phone.TrafficCounters.rx = 20480
        Phone.TrafficCounters.tx = 4096
        // Only the second element of the pair that launch returns is used.
        dart = Dart.launch().second
        val tm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        tm.setLine1Number("13912345678")
        tm.setSimOperator("46011")
        DeviceID.phoneOaid = "5b1f6c2e-0a4d-4e8b-9c3f-demo"
        // init comes before resetBaseUrl, so the API client ends up on the stub's address.
        send("thunder_accelerator", "init")
        ApiClient.resetBaseUrl(server.url)
        send("thunder_accelerator", "getGameDataInfo")
        send("thunder_accelerator", "getRecommendGames")

        send("thunder_accelerator", "startAccelerator", mapOf("gameId" to "1001", "areaId" to "100101", "isVip" to false))
        // Approves the VPN consent that startAccelerator asked for, so the start can go on to the
        // service that runService then runs.
        Phone.answerVpnRequest(dart, consent = true)
        Phone.runService(dart)
        // Blocks until all three start events have arrived.
        dart.waitFor { listOf("onStarted", "onEffect", "onAcceleratorTick").all { dart.event(it) != null } }
        printEvents()
        send("thunder_accelerator", "isAccelerating")
        send("thunder_accelerator", "getAcceleratingGame")
        send("thunder_accelerator", "getAcceleratingEffect")
        send("thunder_accelerator", "getAcceleratedTime")
        // The change reaches the engine through the service, so the service is run again before
        // the engine's statistics are printed.
        send("thunder_accelerator", "setDoubleChannel", mapOf("enabled" to true))
        Phone.runService(dart)
        println("engine: " + Phone.accService.getAccApi().GetStatics())
        send("thunder_accelerator", "stopAccelerator")
        // stopAccelerator only begins the stop, so the test waits for onStopped before asking
        // isAccelerating.
        dart.waitFor { dart.event("onStopped") != null }
        printEvents()
        send("thunder_accelerator", "isAccelerating")
        server.stop()

        send("thunder_accelerator", "getOaid")
        send("thunder_accelerator", "getTrafficBytes")
        send("thunder_accelerator", "getChannel")
        send("thunder_accelerator", "getInstalledApps")

        // The login channel is initialised with debug on before preLogin and the privacy check are
        // asked.
        send("tianyi_login", "initSDK", mapOf("appId" to "demo-app", "appSecret" to "demo-secret", "isDebug" to true))
        send("tianyi_login", "preLogin")
        send("tianyi_login", "isPrivacyChecked")
    }
}
