/*
 * Asks ConnectivityManager for one network per connection type and tracks which network of each
 * type is current. The engine calls getSocket for a UDP socket bound to that network and gets back
 * its descriptor number. After a loss, the next poll for that type closes all its sockets and
 * returns their numbers; later polls return null until the next loss. The four collections are
 * shared with the network callbacks and guarded by this object's lock. stopMonitoring unregisters
 * everything and closes every socket.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.ParcelFileDescriptor
import java.net.DatagramSocket
import java.net.SocketException

/**
 * Keeps a Wi-Fi and a cellular network requested from ConnectivityManager, hands the engine
 * sockets bound to them, and reports a lost network once, with the descriptors of its sockets.
 */
object NetMonitor {
    /**
     * Keeps the context with each callback so stopMonitoring can unregister through the same
     * ConnectivityManager.
     */
    private val callbacks = HashMap<ContextKey, ConnectivityManager.NetworkCallback>()
    /**
     * Current network per type: set by onAvailable and removed by onLost, so getSocket fails for a
     * type while it has none.
     */
    private val networks = HashMap<ConnectionType, Network>()
    /**
     * Types lost since their last poll. It is a set, so two losses before a poll are reported
     * once.
     */
    private val lostTypes = HashSet<ConnectionType>()
    /**
     * Every socket handed out and not yet closed, whatever its type.
     */
    private val sockets = ArrayList<SocketEntry>()

    /**
     * One request per type: ContextKey compares by type, so later calls for a type already
     * requested change nothing.
     */
    @Synchronized
    fun monitor(context: Context, type: ConnectionType) {
        val key = ContextKey(context, type)
        if (callbacks.containsKey(key)) return
        // Every type other than Wi-Fi, TYPE_DEFAULT included, requests a cellular network.
        val transport = if (type == ConnectionType.TYPE_WIFI) {
            NetworkCapabilities.TRANSPORT_WIFI
        } else {
            NetworkCapabilities.TRANSPORT_CELLULAR
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(transport)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Callbacks run on a thread of their own, so they take the same lock as the
                // @Synchronized methods.
                synchronized(NetMonitor) {
                    networks[type] = network
                    // A network that returns before a poll clears the pending loss, so that poll
                    // reports nothing.
                    lostTypes.remove(type)
                }
            }

            override fun onLost(network: Network) {
                synchronized(NetMonitor) {
                    networks.remove(type)
                    lostTypes.add(type)
                }
            }
        }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is stored only after requestNetwork returns. If that call throws, nothing
        // is recorded and a later monitor call tries again.
        manager.requestNetwork(request, callback)
        callbacks[key] = callback
    }

    fun pollWifi(): IntArray? = poll(ConnectionType.TYPE_WIFI)

    fun pollCellular(): IntArray? = poll(ConnectionType.TYPE_4G)

    /**
     * Null while the network of this type is not lost; after a loss, the descriptors of the
     * sockets that were bound to it, which are closed here.
     */
    @Synchronized
    private fun poll(type: ConnectionType): IntArray? {
        // remove both tests and clears the mark. An unmarked type gives null, and each loss is
        // reported by one poll only.
        if (!lostTypes.remove(type)) return null
        // Example: two Wi-Fi sockets and one cellular socket. After a Wi-Fi loss, pollWifi closes
        // the two Wi-Fi sockets and returns the same two numbers getSocket gave for them; the
        // cellular socket stays open.
        val gone = sockets.filter { it.getType() == type }
        gone.forEach { it.close() }
        sockets.removeAll(gone)
        return gone.map { it.getFd() }.toIntArray()
    }

    @Synchronized
    @Throws(SocketException::class)
    fun getSocket(type: ConnectionType): Int {
        // For TYPE_DEFAULT the socket stays unbound and follows whatever network the system uses
        // by default.
        val socket = DatagramSocket()
        if (type != ConnectionType.TYPE_DEFAULT) {
            val network = networks[type]
            if (network == null) {
                // Closed before throwing so that a missing network leaves no open socket behind.
                socket.close()
                throw SocketException("no $type network")
            }
            network.bindSocket(socket)
        }
        // The ParcelFileDescriptor holds a duplicate of the socket's descriptor, and its number is
        // what the engine receives. The entry keeps both the socket and the duplicate.
        val descriptor = ParcelFileDescriptor.fromDatagramSocket(socket)
        val entry = SocketEntry(socket, descriptor, descriptor.fd, type)
        entry.isInUse = true
        sockets.add(entry)
        return entry.getFd()
    }

    @Synchronized
    fun closeSocket(fd: Int) {
        // An unknown number is ignored, so closing the same descriptor twice does nothing the
        // second time.
        val entry = sockets.firstOrNull { it.getFd() == fd } ?: return
        entry.close()
        sockets.remove(entry)
    }

    @Synchronized
    fun stopMonitoring() {
        // A failed unregister is logged, and the remaining callbacks are still unregistered.
        callbacks.forEach { (key, callback) ->
            try {
                val manager =
                    key.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                AppLog.error("NetMonitor", e.message)
            }
        }
        callbacks.clear()
        networks.clear()
        lostTypes.clear()
        // These sockets are closed without ever being reported by a poll.
        sockets.forEach { it.close() }
        sockets.clear()
    }
}
