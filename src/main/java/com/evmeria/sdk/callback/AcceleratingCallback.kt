/*
 * Listens to one acceleration per game id: start, ping, loss and improvement readings, time ticks,
 * start failure and stop.
 */
package com.evmeria.sdk.callback

/**
 * 游戏加速状态监听
 */
interface AcceleratingCallback {
    fun onStarted(gameId: String)
    fun onEffect(gameId: String, ping: Int, loss: Int, improved: Int)
    fun onAcceleratorTick(gameId: String, timeLong: Long, timeString: String)
    fun onStartFailure(gameId: String, msg: String)
    fun onStopped(gameId: String)
}
