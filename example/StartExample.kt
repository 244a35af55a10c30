package com.elnolia.qingfenggame

import apistub.GameApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ApiClient

/**
 * The app's start: launches MainActivity under Robolectric and plays the Dart side of its
 * channels, printing each call and its reply. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private lateinit var dart: Dart

    private fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = dart.call(channel, method, arguments)
        println(">>> $channel.$method ${arguments ?: ""}\n<<< $reply")
        return reply.value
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
        server.stop()
    }
}
