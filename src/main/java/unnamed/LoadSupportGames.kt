/*
 * Loads the local games and two pages of up to 50 games in parallel, merges both pages into one
 * online list and hands both lists to the callback. The three requests run as sibling IO
 * coroutines, and supervisorScope returns only after all of them finish. A failing request leaves
 * its variable null without cancelling the others.
 */
package unnamed

import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.convertToGame
import com.evmeria.sdk.callback.AccGamesCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

suspend fun loadSupportGames(callback: AccGamesCallback) {
    var localPageRes: GamePage? = null
    var onlinePageRes: GamePage? = null
    var localGames: ArrayList<Game>? = null
    supervisorScope {
        launch(Dispatchers.IO) { localGames = getLocalGames() }
        launch(Dispatchers.IO) { onlinePageRes = fetchPrimaryGamePage(0, 50) }
        launch(Dispatchers.IO) { localPageRes = fetchSecondaryGamePage(0, 50) }
    }
    val onlineGamesList = ArrayList<Game>()
    val localGamesList = ArrayList<Game>()
    // localPageRes holds the secondary page. Its records go first, converted with 0, followed by
    // the primary page's records, converted with 1.
    withContext(Dispatchers.IO) {
        localPageRes?.records?.let { p ->
            onlineGamesList.addAll(p.map {
                convertToGame(
                    it,
                    0
                )
            })
        }
        onlinePageRes?.records?.let { p ->
            onlineGamesList.addAll(p.map {
                convertToGame(
                    it,
                    1
                )
            })
        }
        localGames?.let { localGamesList.addAll(it) }
    }
    // Both callbacks always fire, possibly with empty lists. The local list goes first, since
    // callers end their wait on the online one.
    callback.localSupportGameList(localGamesList)
    callback.onlineSupportGameList(onlineGamesList)
}
