/*
 * Searches games by name for platform 2, converts the results to Games and delivers them to the
 * callback on the main thread.
 */
package unnamed

import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.GameBean
import com.evmeria.sdk.bean.Status
import com.evmeria.sdk.bean.convertToGame
import com.evmeria.sdk.callback.GamesCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchGamesLambda(
    private val name: String,
    private val callback: GamesCallback
) {

    private suspend fun searchGames() {

        val args = HashMap<String, Any>().apply {
            this["name"] = name
            this["platform"] = 2
        }
        val response = ApiClient.createApiService().searchGames(args)
        // A failed status gives null, and a success with null retData gives an empty list; both
        // end as an empty games list, so onSuccess is called even when the search fails.
        val search = if (response.status == Status.SUCCESS) {
            response.retData ?: ArrayList<GameBean>()
        } else null

        // Loads the game list first when GameManager holds none yet.
        if (GameManager.getGames() == null) {
            GameManager.loadGames()
        }

        val games = ArrayList<Game>()

        if (search != null) {
            val map = search.map { convertToGame(it) }
            games.addAll(map)
        }

        withContext(Dispatchers.Main) {
            SuccessNotifyLambda(callback, games).invoke()
        }
    }

    suspend operator fun invoke() = searchGames()
}
