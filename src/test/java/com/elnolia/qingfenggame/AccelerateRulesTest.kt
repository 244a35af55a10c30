/*
 * Tests the acceleration rules without running the service. It covers the engine config built for
 * each node protocol, masking in filtered log lines, the bypass target chosen by pass type, the
 * pick of the fastest node, and how NetMonitor reports a lost network. Each test starts from a
 * freshly launched activity whose accelerator channel has received init.
 */
package com.elnolia.qingfenggame

import android.net.ConnectivityManager
import com.blankj.utilcode.util.SPUtils
import com.evmeria.sdk.bean.AccNodeAndRuleBean
import com.evmeria.sdk.bean.AccelerateNode
import com.evmeria.sdk.bean.ByPassBean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import unnamed.AccelerateConfig
import unnamed.AppLog
import unnamed.ConnectionType
import unnamed.FastestNodeLambda
import unnamed.NetMonitor

@RunWith(RobolectricTestRunner::class)
class AccelerateRulesTest {
    private lateinit var dart: Dart
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        dart = Dart.launch().second
        dart.call("thunder_accelerator", "init")
    }

    /**
     * Only protocol, password, tag, address and port vary between tests. Every other field is
     * fixed, so the expected URLs can be written out in full.
     */
    private fun node(protocol: Int, pass: String = "pass", tag: String = "t", ip: String = "127.0.0.1", port: Int = 8388) =
        AccelerateNode(0, "aes", "g", 100, "n", protocol, ip, pass, port, "user", "sign", "1/2/3", tag)

    /**
     * The config holds the node plus a copy tagged cdn, which gives each config a second tcp entry
     * carrying that tag.
     */
    private fun config(node: AccelerateNode) =
        AccelerateConfig.Builder().withNode(node).withTagNodes(listOf(node.copy(tag = "cdn"))).build().configJson

    @Test
    fun engineConfigPerProtocol() {
        // Protocol 1 gives ss URLs. The tagged copy's URL adds cdn after the password.
        val ss = JSONObject(config(node(1))!!).getJSONObject("server")
        assertEquals("pass", ss.getJSONObject("auth").getString("ss"))
        assertEquals("ss://aes:pass@127.0.0.1:8388?encrypt=true&noipv6=true", ss.getJSONArray("tcp").getString(0))
        assertEquals("ss://aes:pass:cdn@127.0.0.1:8388?encrypt=true&noipv6=true", ss.getJSONArray("tcp").getString(1))
        // Protocol 2 gives s5 URLs with user:pass as auth, and the heartbeat interval is 100, the
        // one 100 set in node.
        val s5 = JSONObject(config(node(2))!!)
        assertEquals("user:pass", s5.getJSONObject("server").getJSONObject("auth").getString("s5"))
        assertEquals("s5://user:pass@127.0.0.1:8388", s5.getJSONObject("server").getJSONArray("tcp").getString(0))
        assertEquals(100, s5.getJSONObject("report").getJSONObject("heart").getInt("interval"))
        // a node without its secret gives no config; another protocol an empty one
        assertNull(config(node(1, pass = " ")))
        assertEquals("", config(node(3)))
    }

    @Test
    fun linesAskedToBeFilteredAreMaskedAtEveryLevel() {
        // Console logging is switched on only around the five calls below.
        AppLog.setConsoleEnabled(true)
        val line: Any = "login 13800138000"
        // The true argument asks for the line to be filtered; all five level and tag variants are
        // covered.
        AppLog.info(line, true)
        AppLog.warn(line, true)
        AppLog.warn("AccLevel", line, true)
        AppLog.error(line, true)
        AppLog.error("AccLevel", line, true)
        AppLog.setConsoleEnabled(false)
        // Lines come out under ACCLOG when no tag is given, and under AccLevel otherwise.
        val logged = ShadowLog.getLogs().filter { it.tag == "ACCLOG" || it.tag == "AccLevel" }.map { it.msg }
        // In every one of the five lines, the middle four digits of the number are replaced by
        // four asterisks, and the full number appears in none.
        assertEquals(5, logged.count { "login 138****8000" in it })
        assertEquals(0, logged.count { "13800138000" in it })
    }

    @Test
    fun bypassRulePerPassType() {
        // Every rule is built from the same nodes, geo codes and tags. Pass type 1 targets node
        // URLs, 2 the geo codes, 3 the tags, and null gives no target list.
        fun rule(type: Int?) = AccNodeAndRuleBean.ByPass(listOf("s"), type, listOf(node(1), node(3)), listOf("CN"), listOf("cdn")).toLocalRule()
        // One target per node: the protocol-1 node gives its ss URL and the protocol-3 node an
        // empty string, matching the configs in engineConfigPerProtocol.
        assertEquals(ByPassBean.ByPass(listOf("s"), listOf("ss://aes:pass@127.0.0.1:8388?encrypt=true&noipv6=true", "")), rule(1))
        assertEquals(ByPassBean.ByPass(listOf("s"), listOf("CN")), rule(2))
        assertEquals(ByPassBean.ByPass(listOf("s"), listOf("cdn")), rule(3))
        assertEquals(ByPassBean.ByPass(listOf("s"), null), rule(null))
    }

    @Test
    fun fastestNodeIsTheFirstWithTheLowestDelay() {
        // a node whose ping gives no answer counts 200 ms
        val nodes = listOf(node(1, ip = ""), node(1, port = 1001), node(1, port = 1002))
        // Receives the index of the chosen node.
        val index = Ref.IntRef()
        runBlocking { FastestNodeLambda(nodes, index)(this) }
        assertEquals("200", nodes[0].networkDelay)
        // Index 1, the node on port 1001, is chosen: the lowest delay wins, and the earlier node
        // wins over the one on 1002.
        assertEquals(1, index.element)
        // The chosen port is also saved in preferences under last_proxy_port.
        assertEquals(1001, SPUtils.getInstance().getInt("last_proxy_port"))
    }

    @Test
    fun netMonitorReportsALostNetworkOnce() {
        // NetMonitor is a single object for the whole process, so state from earlier tests is
        // cleared first.
        NetMonitor.stopMonitoring()
        NetMonitor.monitor(app, ConnectionType.TYPE_WIFI)
        // single also checks that monitor registered exactly one callback.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(7)
        callback.onAvailable(wifi)
        // A network becoming available is not a loss.
        assertNull(NetMonitor.pollWifi())
        callback.onLost(wifi)
        // the lost network had no engine sockets to close
        assertArrayEquals(IntArray(0), NetMonitor.pollWifi())
        // The previous poll used up the loss.
        assertNull(NetMonitor.pollWifi())
        // Losses are kept per type, so the Wi-Fi loss does not show up on cellular.
        assertNull(NetMonitor.pollCellular())
        NetMonitor.stopMonitoring()
    }
}
