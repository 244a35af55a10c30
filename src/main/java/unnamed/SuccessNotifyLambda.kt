/*
 * Passes the game list to onSuccess on the caller's thread; SearchGamesLambda invokes it on
 * Dispatchers.Main.
 */
package unnamed

import com.evmeria.sdk.bean.Game
import com.evmeria.sdk.callback.GamesCallback

class SuccessNotifyLambda(private val callback: GamesCallback,private val games: ArrayList<Game>){
    private fun onMainSuccess(){
        callback.onSuccess(games)
    }
    suspend operator fun invoke(){
        onMainSuccess()
    }
}
