package com.elnolia.qingfenggame

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.evmeria.sdk.service.AccService
import com.evmeria.sdk.service.ReqAccActivity
import java.io.File
import java.security.Permission
import java.util.Timer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.NetMonitor

/** What only the phone does, played in the host's place: the tunnel, the VPN network, the service's process and its end. */
object Phone {
    /** The end of the service's process (exitProcess), refused so that the run goes on. */
    class ProcessExit : SecurityException("process exit")

    @Volatile
    var processExits = 0

    private object ExitGuard : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) {
            if (Thread.currentThread().stackTrace.any { it.className.startsWith("com.evmeria.sdk.") }) {
                processExits++
                throw ProcessExit()
            }
        }
    }

    /** The tunnel's descriptor and the VPN network it brings up, which Robolectric's VpnService.Builder lacks. */
    @Implements(VpnService.Builder::class)
    class VpnBuilder {
        @RealObject
        private lateinit var builder: VpnService.Builder

        // the platform's address parsing is Android's own
        @Implementation
        protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

        @Implementation
        protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

        private val allowed = mutableListOf<String>()

        // the platform asks the system's package service, which Robolectric lacks, for the app
        @Implementation
        protected fun addAllowedApplication(packageName: String): VpnService.Builder {
            RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
            allowed += packageName
            return builder
        }

        @Implementation
        protected fun establish(): ParcelFileDescriptor {
            allowedApps = allowed.toList()
            val app = RuntimeEnvironment.getApplication()
            val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            val network = ShadowNetwork.newInstance(100)
            cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
            cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            })
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        }

        companion object {
            /** The apps the last tunnel carries; none listed means every app. */
            var allowedApps: List<String> = emptyList()
        }
    }

    /** The app's traffic counters as the phone reports them; -1 where it does not count. */
    @Implements(TrafficStats::class)
    class TrafficCounters {
        companion object {
            var rx = -1L
            var tx = -1L

            @JvmStatic
            @Implementation
            fun getUidRxBytes(uid: Int): Long = rx

            @JvmStatic
            @Implementation
            fun getUidTxBytes(uid: Int): Long = tx
        }
    }

    private var service: ServiceController<AccService>? = null

    val running: Boolean get() = service != null

    /** The running service, started by the phone from the intents the app asked for. */
    val accService: AccService get() = service!!.get()

    /**
     * Starts the service for each intent the app has handed to startForegroundService, in its own
     * process (named by evmeria_process_name); returns how many were delivered.
     */
    fun deliverServiceIntents(): Int {
        System.setSecurityManager(ExitGuard)
        val app = RuntimeEnvironment.getApplication()
        var delivered = 0
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return delivered
            if (intent.component?.className != AccService::class.java.name) continue
            if (service == null) {
                service = Robolectric.buildService(AccService::class.java, intent).create()
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
                    processName = app.getString(com.evmeria.sdk.R.string.evmeria_process_name)
                }))
            }
            try {
                service!!.withIntent(intent).startCommand(0, ++delivered)
            } catch (e: ProcessExit) {
                serviceProcessEnded()
            }
        }
    }

    /** Waits for the app to ask for the service, then runs it. */
    fun runService(dart: Dart): Int {
        val app = RuntimeEnvironment.getApplication()
        dart.waitFor { shadowOf(app).peekNextStartedService() != null }
        return deliverServiceIntents()
    }

    /** The user answers the system's VPN request that ReqAccActivity shows. */
    fun answerVpnRequest(dart: Dart, consent: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        dart.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(ReqAccActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        dart.idle()
    }

    fun serviceProcessEnded() {
        // the process's network-check timer thread and network requests end with it
        service?.get()?.let { AccService::class.java.getDeclaredField("netCheckTimer").apply { isAccessible = true }.get(it) as Timer? }?.cancel()
        NetMonitor.stopMonitoring()
        service = null
    }

    /** A new process for each test. */
    fun reset() {
        service = null
        processExits = 0
    }
}
