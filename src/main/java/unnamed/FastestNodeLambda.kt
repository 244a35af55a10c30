/*
 * Pings every node, picks the one with the lowest recorded networkDelay, writes its index into the
 * shared Ref for the caller and saves that node's proxy IP and port to preferences.
 */
package unnamed

import com.blankj.utilcode.util.SPUtils
import com.evmeria.sdk.bean.AccelerateNode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class FastestNodeLambda(private val nodes:List<AccelerateNode>,private val fastestIndex: Ref.IntRef){

    private suspend fun submitFastestNode(scope: CoroutineScope) {

        // Probe all nodes in parallel and wait for every result
        nodes.indices.map {
            scope.async {
                PingNodeLambda(nodes, it).invoke()
            }
        }.awaitAll()

        // The list must not be empty, and a missing delay counts as Int.MAX_VALUE. Only a strictly
        // smaller delay moves fastestIndex, so ties keep the earlier node, and if nothing beats
        // node 0 the index keeps whatever value the caller gave it.
        var minVal = nodes[0].networkDelay?.toInt() ?: Int.MAX_VALUE
        if (nodes.size > 1) {
            for (i in 1 until nodes.size) {
                val delay = nodes[i].networkDelay
                if (delay != null && minVal > delay.toInt()) {
                    minVal = delay.toInt()
                    fastestIndex.element = i
                }
            }
        }

        val accelerateNode = nodes[fastestIndex.element]
        SPUtils.getInstance().put(PrefKeys.LAST_PROXY_IP_KEY, accelerateNode.proxyIp)
        SPUtils.getInstance().put(PrefKeys.LAST_PROXY_PORT_KEY, accelerateNode.proxyPort)

    }

    suspend operator fun invoke(scope: CoroutineScope) = submitFastestNode(scope)
}
