/*
 * Names the preference keys for the last game, device id, double channel, proxy endpoint and
 * engine white list.
 */
package unnamed

object PrefKeys {
    const val LAST_ACC_GAME_KEY = "last_acc_game_v2"
    const val DEVICE_ID_KEY = "device_id"
    const val DOUBLE_CHANNEL_KEY = "is_current_double_channel"
    const val LAST_PROXY_PORT_KEY = "last_proxy_port"
    const val LAST_PROXY_IP_KEY = "last_proxy_ip"
    const val ENGINE_WHITE_LIST_KEY = "engine_white_list"
}
