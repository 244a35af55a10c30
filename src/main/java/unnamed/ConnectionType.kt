package unnamed

/**
 * The networks the engine can ask a socket for: Wi-Fi, cellular, or the default one.
 */
enum class ConnectionType {
    TYPE_WIFI, TYPE_4G, TYPE_DEFAULT
}
