package com.evmeria.sdk.bean

/**
 * Null string fields become empty strings; the ninth Game argument is always 0.
 */
fun coverToGame(gameBean: GameBean, type: Int = 0): Game {
    return Game(
        gameBean.gameBaseId,
        gameBean.name,
        gameBean.packName ?: "",
        gameBean.downloadUrl ?: "",
        gameBean.gameIcon ?: "",
        gameBean.gameThumb ?: "",
        type,
        gameBean.areaDTOS,
        0,
        gameBean.extraPackNames
    )
}
