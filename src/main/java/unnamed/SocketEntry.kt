/*
 * Pairs a datagram socket with its parcel file descriptor, fd number and connection type, plus a
 * caller-set in-use flag; close releases both resources.
 */
package unnamed

import android.os.ParcelFileDescriptor
import java.net.DatagramSocket

class SocketEntry(
    private val socket: DatagramSocket,
    private val descriptor: ParcelFileDescriptor,
    private val fd: Int,
    private val type: ConnectionType
) {
    fun getFd(): Int {
        return fd
    }

    fun getType(): ConnectionType {
        return type
    }

    var isInUse: Boolean = false

    fun close() {
        AppLog.info("SocketCache", "close before fd=${fd} port=${socket.port}")
        // Each close has its own try, so a failing socket close still lets the descriptor close;
        // errors are only logged.
        try {
            socket.close()
        } catch (e: Exception) {
            AppLog.error("SocketCache", "关闭socket close error ${e.message}")
        }
        try {
            descriptor.close()
        } catch (e: Exception) {
            AppLog.error("SocketCache", "descriptor close error ${e.message}")
        }
    }
}
