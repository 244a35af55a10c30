/*
 * Result of a game-list request: the list, or a failure with no details.
 */
package com.evmeria.sdk.callback

import com.evmeria.sdk.bean.Game

interface GamesCallback {
    fun onSuccess(games: ArrayList<Game>)
    fun onFailure()
}
