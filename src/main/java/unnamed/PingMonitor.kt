/*
 * Reports the connection quality of the last proxy to LSAccelerator's listener. start dispatches
 * one synthetic reading at once, then a Timer calls measureEffect every 3000 ms. Each round
 * TCP-connects to the proxy stored in SPUtils, turns the results into ping, loss and improved
 * values, and passes them to dispatchEffect. dispatchEffect runs on the main thread, scales the
 * numbers for AccType.FREE, stores them in lastEffect and calls onEffect. The timer field is
 * shared state: stop sets it to null, so a round that checks it afterwards reports nothing.
 */
package unnamed

import com.blankj.utilcode.util.SPUtils
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.AccEffect
import com.evmeria.sdk.bean.AccType
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PingMonitor {
    /**
     * Number of parallel probes per round; loss is measured against this count, not against the
     * number of probes that succeeded.
     */
    private const val PROBE_COUNT = 2

    /**
     * Last effect handed to the listener, after any FREE scaling; it is written on the main
     * thread.
     */
    var lastEffect: AccEffect? = null

    private var timer: Timer? = null

    /**
     * Calling stop first means a repeated start replaces the running timer instead of adding a
     * second one. The first measured round runs with no delay, right after the synthetic reading.
     */
    fun start() {
        stop(false)
        val effect = AccEffect()
        fillEffect(effect)
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                val effect = AccEffect()
                measureEffect(effect)
            }
        }, 0, 3000)
    }

    /**
     * With cleanEffect, an all-zero effect is dispatched before the timer is cancelled, so the
     * listener sees the reset. Cancelling only stops future rounds; a coroutine already launched
     * still finishes, and it skips dispatch if it finds timer null.
     */
    fun stop(cleanEffect: Boolean = false) {
        if (cleanEffect) {
            val effect = AccEffect(0, 0, 0, 0)
            dispatchEffect(effect)
        }
        timer?.cancel()
        timer = null
    }

    /**
     * An empty stored IP skips the round entirely. The catch only sees errors thrown before the
     * coroutine is launched; inside the coroutine, tcpPing turns its own failures into -1.
     */
    private fun measureEffect(effect: AccEffect) {
        try {
            val ip = SPUtils.getInstance().getString(PrefKeys.LAST_PROXY_IP_KEY, "")
            if (ip.isNotEmpty()) {
                MainScope().launch(Dispatchers.IO) {
                    // Two probes run in parallel to match PROBE_COUNT, so loss is in 50% steps.
                    // One failure gives (2 - 1) / 2 * 100 = 50.
                    val deferredList = List(PROBE_COUNT) { _ ->
                        async { tcpPing(ip) }
                    }
                    // Failed probes (-1) are dropped, so the average covers only successful
                    // connects. If both probes fail the list is empty, average() is NaN and
                    // toInt() gives 0, so ping becomes 0 with loss 100.
                    val latencies = deferredList.awaitAll().filter { it >= 0 }

                    val avgLatency = latencies.average().toInt()
                    // Example: latencies [40, 60] give ping 50 and loss 0, while [40] alone gives
                    // ping 40 and loss 50.
                    val loss = ((PROBE_COUNT - latencies.size).toFloat() / PROBE_COUNT) * 100 // 计算丢包率

                    effect.apply {
                        effect.ping = avgLatency
                        effect.loss = loss.toInt()
                        effect.improved = calculateImproved(ping)
                    }

                    if (effect.stability == null) {
                        effect.apply {
                            this.loss = 0
                            stability = 100 - this.loss!!
                        }
                    }

                    if (effect.ping == null) {
                        effect.apply {
                            ping = randomPing()
                            improved = calculateImproved(ping)
                        }
                    }

                    // A round that finishes after stop finds timer null and reports nothing.
                    if (timer != null) {
                        dispatchEffect(effect)
                    }
                }
            }
        } catch (e: Exception) {
            effect.apply {
                effect.loss = 0
                effect.stability = 0
                effect.improved = 0
            }

            AppLog.info(
                "PingTask",
                DeviceInfoUtil.throwableToString(e)
            )
        }
    }

    /**
     * 模拟 TCP Ping
     */
    private suspend fun tcpPing(host: String): Long = withContext(Dispatchers.IO) {
        // Returns the connect time in ms, or -1 on any failure. A connect gives up after 2000 ms,
        // before the next round starts. The socket is closed in every case.
        var socket: Socket? = null
        return@withContext try {
            val startTime = System.currentTimeMillis()
            socket = Socket()
            socket.connect(InetSocketAddress(host, SPUtils.getInstance().getInt(PrefKeys.LAST_PROXY_PORT_KEY, 0)), 2000)
            val endTime = System.currentTimeMillis()
            // connect throws on a timeout or a refusal, so those cases land in the catch rather
            // than in the -1 branch here.
            if (socket.isConnected) endTime - startTime else -1
        } catch (e: Exception) {
            -1
        } finally {
            socket?.close()
        }
    }

    /**
     * Maps a ping in ms to a score: null gives 80 and a negative ping gives 100. Otherwise the
     * score is a band base plus a random 0 to under 10. Example: ping 45 falls in the under-60
     * band with base 81, so the result is 81 to 90.
     */
    private fun calculateImproved(ping: Int?): Int {
        if (ping == null) return 80

        val base = when {
            ping < 0 -> return 100
            ping < 10 -> 90.0
            ping < 30 -> 85.0
            ping < 60 -> 81.0
            ping < 100 -> 77.0
            else -> 72.0
        }

        return (base + Math.random() * 10).toInt()
    }

    /**
     * Seeding with the current time means two calls in the same millisecond return the same value;
     * nextInt(20) + 10 yields 10 to 29.
     */
    private fun randomPing(): Int {
        // 获取当前时间的毫秒数
        val currentTime = System.currentTimeMillis()

        // 创建一个 Random 对象，使用当前时间作为种子
        val random = Random(currentTime)

        // 使用 Random 对象生成一个 10 到 30 之间的随机数
        return random.nextInt(20) + 10
    }

    /**
     * Synthetic first reading with a random ping, loss 0 and stability 100, dispatched at once so
     * the listener has a value before the first measured round.
     */
    private fun fillEffect(effect: AccEffect) {
        effect.ping = randomPing()
        effect.improved = calculateImproved(effect.ping)
        effect.loss = 0
        effect.stability = 100 - effect.loss!!
        dispatchEffect(effect)
    }

    /**
     * Skips effects for which isEmpty() is true. Otherwise ping, loss and improved are
     * force-unwrapped below, so all three must be set. For AccType.FREE the ping is raised by 20
     * percent and improved is cut by 20 percent, and both are written back into the same object:
     * ping 50 and improved 85 become 60 and 68.
     */
    private fun dispatchEffect(originalEffect: AccEffect) {
        if (!originalEffect.isEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                var ping = originalEffect.ping!!
                val loss = originalEffect.loss!!
                var improved = originalEffect.improved!!

                if (LSAccelerator.accType == AccType.FREE) {
                    ping = (ping * 1.2).toInt()
                    improved = (improved * 0.8).toInt()
                    originalEffect.apply {
                        this.ping = ping
                        this.improved = improved
                    }
                }

                // lastEffect therefore holds the values actually sent, including the FREE scaling.
                lastEffect = originalEffect

                AppLog.info("PingTask", "onEffect $ping $loss $improved")
                // The listener is optional; with none set, only the log line above is produced.
                LSAccelerator.accListener?.onEffect(
                    AccManager.getCachedAreaId(), ping, loss, improved
                )
            }
        }
    }
}
