/*
 * Fetches the "hot_speed" game block and returns its game list; any non-SUCCESS status yields
 * null, as may a null retData.
 */
package unnamed

import com.evmeria.sdk.bean.GameBean
import com.evmeria.sdk.bean.Status

class HotSpeedLambda{

    private fun getHotSpeeds(): ArrayList<GameBean>? {
        val response = ApiClient.createApiService().gameBlock("hot_speed")
        if (response.status == Status.SUCCESS) {
            return response.retData
        }
        return null
    }

    suspend operator fun invoke(): ArrayList<GameBean>? = getHotSpeeds()

}
