/*
 * Result of a single-game request: the game, or a failure with no details.
 */
package com.evmeria.sdk.callback

import com.evmeria.sdk.bean.Game

interface GameCallback {
    fun onSuccess(game: Game)
    fun onFailure()
}
