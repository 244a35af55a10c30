/*
 * Loads stored game beans, converts each one to a Game and hands the list to the callback.
 */
package unnamed

import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.convertToGame
import com.evmeria.sdk.callback.GamesCallback

class LocalGamesLambda(private val callback: GamesCallback) {

    private suspend fun loadLocalGames() {
        val list = GameManager.loadGameBeans()

        // Only a null list counts as failure; an empty one still reaches onSuccess with no games.
        if (list == null) {
            callback.onFailure()
            return
        }

        val games = ArrayList<Game>()
        AppLog.info("ApiTransform", "getLocalGames  接口返回的本地游戏:$list")
        val map = list.map { convertToGame(it) }
        games.addAll(map)
        callback.onSuccess(games)
    }

    suspend operator fun invoke() {
        loadLocalGames()
    }

}
