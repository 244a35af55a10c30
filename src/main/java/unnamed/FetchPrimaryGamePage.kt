/*
 * Fetches one page of games for location "1" and platform 2. On success every record is tagged
 * gameType 1; any other status returns null.
 */
package unnamed

import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.Status

suspend fun fetchPrimaryGamePage(pageNo: Int, pageSize: Int): GamePage? {
    val map = mapOf(
        "pageNo" to pageNo,
        "pageSize" to pageSize,
        "location" to "1",
        "platform" to 2
    )
    val topLevelGame = ApiClient.createApiService().getGamePage(map)
    if (topLevelGame.status === Status.SUCCESS) {
        // Null records become an empty list whenever retData is present.
        topLevelGame.retData?.records = topLevelGame.retData?.records ?: ArrayList()
        topLevelGame.retData?.records?.forEach {
            it.gameType = 1
        }
        return topLevelGame.retData
    }
    return null
}
