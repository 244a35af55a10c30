package com.elnolia.qingfenggame

import apistub.GameApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.ApiClient

/**
 * The app's start: launches MainActivity under Robolectric and plays the Dart side of its
 * channels, printing each call and its reply. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone.VpnBuilder::class])
class StartExample {
    private lateinit var dart: Dart

    private fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = dart.call(channel, method, arguments)
        println(">>> $channel.$method ${arguments ?: ""}\n<<< $reply")
        return reply.value
    }

    private var printed = 0

    private fun printEvents() {
        dart.events.drop(printed).forEach { println("event $it") }
        printed = dart.events.size
    }

    @Test
    fun run() {
        val server = GameApiServer().start()
        // the phone has one game of the service's list installed
        Dart.installApp("com.tencent.ig", "PUBG MOBILE")
        dart = Dart.launch().second
        send("thunder_accelerator", "init")
        ApiClient.resetBaseUrl(server.url)
        send("thunder_accelerator", "getGameDataInfo")
        send("thunder_accelerator", "getRecommendGames")

        send("thunder_accelerator", "startAccelerator", mapOf("gameId" to "1001", "areaId" to "100101", "isVip" to false))
        Phone.answerVpnRequest(dart, consent = true)
        Phone.runService(dart)
        dart.waitFor { listOf("onStarted", "onEffect", "onAcceleratorTick").all { dart.event(it) != null } }
        printEvents()
        send("thunder_accelerator", "isAccelerating")
        send("thunder_accelerator", "getAcceleratingGame")
        send("thunder_accelerator", "getAcceleratingEffect")
        send("thunder_accelerator", "getAcceleratedTime")
        send("thunder_accelerator", "setDoubleChannel", mapOf("enabled" to true))
        Phone.runService(dart)
        println("engine: " + Phone.accService.getAccApi().GetStatics())
        send("thunder_accelerator", "stopAccelerator")
        dart.waitFor { dart.event("onStopped") != null }
        printEvents()
        send("thunder_accelerator", "isAccelerating")
        server.stop()
    }
}
