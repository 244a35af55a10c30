/*
 * Sends the device's package names, with platform 2, to the local-games endpoint. It converts each
 * returned entry with convertToGame, stores the list in GameManager and returns it.
 */
package unnamed

import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.Status
import com.evmeria.sdk.bean.convertToGame

suspend fun getLocalGames(): ArrayList<Game> {
    val map = HashMap<String, Any>()
    val packages = DeviceInfoUtil.loadPackageNames(context = LSAccelerator.context)
    map["packages"] = packages
    map["platform"] = 2
    AppLog.info("ApiTransform", "getLocalGames  用户本地包名:${packages}")
    val localGames = ApiClient.createApiService().getLocalGames(map)
    val gameList = ArrayList<Game>()
    // Both branches call GameManager.setGames, so a failed status or a null retData leaves
    // GameManager holding an empty list.
    return if (localGames.status === Status.SUCCESS) {
        val list = localGames.retData
        list?.let {
            AppLog.info("ApiTransform", "getLocalGames  接口返回的本地游戏:${list}")
            gameList.addAll(
                list.map { convertToGame(it) },
            )
        }
        GameManager.setGames(gameList)
        gameList
    } else {
        GameManager.setGames(gameList)
        gameList
    }
}
