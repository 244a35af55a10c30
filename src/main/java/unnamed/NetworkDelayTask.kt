package unnamed

import com.evmeria.sdk.bean.AccelerateNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// ping the proxy three times in parallel and store the average delay
suspend fun CoroutineScope.measureNetworkDelay(node: AccelerateNode) {
    val cmd = "/system/bin/ping -c 1 -w 1 ${node.proxyIp}"
    val countDown = 3
    (1..countDown).map {
        async {
            PingLatencyLambda(cmd)()
        }
    }.awaitAll()
        .toFloatArray()
        .average()
        .toInt()
        .let {
            // Three pings run concurrently; their results are averaged and truncated, so 40, 50
            // and 61 give 50.33, stored as "50".
            node.networkDelay = it.toString()
        }
}
