/*
 * Holds one private constant naming a socket factory.
 */
package unnamed

object SocketConstants {
    private const val SOCKET_FACTORY_NAME = "SocketFactory"
}
