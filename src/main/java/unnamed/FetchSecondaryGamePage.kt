/*
 * Fetches one page of games for location "2" and platform 2. On success every record is tagged
 * gameType 2; any other status returns null.
 */
package unnamed

import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.Status

suspend fun fetchSecondaryGamePage(pageNo: Int, pageSize: Int): GamePage? {
    val map = mapOf(
        "pageNo" to pageNo,
        "pageSize" to pageSize,
        "location" to "2",
        "platform" to 2
    )
    val secondaryGame = ApiClient.createApiService().getGamePage(map)
    if (secondaryGame.status === Status.SUCCESS) {
        secondaryGame.retData?.records = secondaryGame.retData?.records ?: ArrayList()
        secondaryGame.retData?.records?.forEach {
            it.gameType = 2
        }
        // This can still be null when a SUCCESS response carries no retData.
        return secondaryGame.retData
    }
    return null
}
