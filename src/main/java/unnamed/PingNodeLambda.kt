/*
 * Measures the delay of the node at the given index; coroutineScope returns only after any child
 * coroutines started inside it finish.
 */
package unnamed

import com.evmeria.sdk.bean.AccelerateNode
import kotlinx.coroutines.coroutineScope

class PingNodeLambda(private val nodes:List<AccelerateNode>, private val index: Int) {

    private suspend fun submitNode() {
        val node = nodes[index]
        coroutineScope { measureNetworkDelay(node) }
    }


    suspend operator fun invoke() = submitNode()

}
