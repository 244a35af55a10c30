/*
 * Defines a file-private log tag for socket cache logging.
 */
package unnamed

private const val TAG = "SocketCache"
