/*
 * Receives supported games as two lists: those offered online and those installed locally.
 */
package com.evmeria.sdk.callback

import com.evmeria.sdk.bean.Game

/**
 * 支持加速的游戏：线上游戏与本机已安装的游戏
 */
interface AccGamesCallback {
    fun onlineSupportGameList(onlineGames: ArrayList<Game>)
    fun localSupportGameList(localGames: ArrayList<Game>)
}
