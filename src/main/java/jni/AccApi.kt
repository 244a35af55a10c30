/*
 * Bridges a native engine library to the Android service: the external functions are implemented
 * in the library loaded by the companion, and the plain methods are callbacks that, going by their
 * log text, the engine makes into Java. Socket requests go to NetMonitor, fd protection and events
 * go to the AccService, and start, close and error become broadcasts.
 */
package jni

import com.evmeria.sdk.service.AccService
import java.net.SocketException
import unnamed.AccBroadcastSender
import unnamed.AccApiTag
import unnamed.AppLog
import unnamed.ConnectionType
import unnamed.NetMonitor

class AccApi(private val service: AccService) {
    fun protectFd(socket: Int): Boolean {
        return service.protectSocket(socket)
    }

    external fun Configure(jsonText: String): Int
    external fun Start(fd: Int): Int
    external fun Close()
    external fun GetStatics(): String
    external fun SetWhitelist(whitelist: String): Int
    external fun SetNetMod(mod: Int)
    external fun SetNetworkStatus(type: Int, stat: Int, fds: IntArray?)

    @Throws(SocketException::class)
    fun GetSocket(type: Int): Int {
        // Only 1 and 2 pick a specific network; 0, 3 or any other value falls back to
        // TYPE_DEFAULT.
        val connType = when (type) {
            1 -> ConnectionType.TYPE_WIFI
            2 -> ConnectionType.TYPE_4G
            else -> ConnectionType.TYPE_DEFAULT
        }
        return NetMonitor.getSocket(connType)
    }

    fun CloseSocket(fd: Int) {
        NetMonitor.closeSocket(fd)
    }

    fun OnStart() {
        AppLog.info(AccApiTag.TAG, "引擎调用java OnStart")
        AccBroadcastSender.notifyStarted(service)
    }

    /**
     * Handled like OnError: the service disconnects first, and the stop broadcast goes out only
     * after disconnect returns.
     */
    fun OnClose(errCode: Int) {
        AppLog.info(AccApiTag.TAG, "引擎调用java OnClose : $errCode")
        service.disconnect()
        AccBroadcastSender.notifyStopped(service)
    }

    fun OnError(errCode: Int) {
        AppLog.info(AccApiTag.TAG, "引擎调用java OnError $errCode")
        service.disconnect()
        AccBroadcastSender.notifyStopped(service)
    }

    fun OnEvent(event: String, data: String): String {
        return service.onEvent(event, data)
    }

    companion object {
        /**
         * Runs once, when the AccApi class is initialized, so the library is loaded before any
         * external call on an instance.
         */
        init {
            try {
                System.loadLibrary("accEngineJni")
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(AccApiTag.TAG, "loadLibrary ${Unit}")
            }
        }
    }
}
