package com.elnolia.qingfenggame

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import cn.com.chinatelecom.account.sdk.CtAuth
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.evmeria.sdk.LSAccelerator
import com.github.gzuliyujiang.oaid.DeviceID
import com.blankj.utilcode.util.SPUtils
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import com.blankj.utilcode.util.UtilsFileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ReceiverRegistrar

/** Plays the Dart side of MainActivity's channels: calls, replies, events and calls from the platform. */
class Dart(activity: MainActivity) {
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = CopyOnWriteArrayList<Map<*, *>>()
    val platformCalls = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        messenger.dartHandler = { _, method, arguments -> platformCalls.add(method to arguments) }
        messenger.listen("thunder_accelerator/events", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
            done = true
        }
        override fun notImplemented() {
            notImplemented = true
            done = true
        }
        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $value"
            else -> "success $value"
        }
    }

    /** Sends [method] on [channel] and waits, running the main looper, for the reply. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null, timeoutMs: Long = 15000): Reply {
        val reply = Reply()
        messenger.send(channel, method, arguments, reply)
        waitFor(timeoutMs) { reply.done }
        return reply
    }

    /** Runs the main looper until [condition] holds or [timeoutMs] passes; returns the condition. */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        idle()
        return condition()
    }

    /** Runs the main looper; the service's process ending there is the phone's, not the test's. */
    fun idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle()
        } catch (e: Throwable) {
            if (generateSequence(e) { it.cause }.none { it is Phone.ProcessExit }) throw e
            Phone.serviceProcessEnded()
        }
    }

    fun event(type: String): Map<*, *>? = events.firstOrNull { it["type"] == type }

    companion object {
        /**
         * Starts the app as the phone does: the manifest's utilcode provider is created on the
         * main thread (Robolectric creates no providers by itself), then MainActivity.
         */
        fun launch(): Pair<MainActivity, Dart> {
            newProcess()
            Phone.reset()
            Robolectric.buildContentProvider(UtilsFileProvider::class.java).create()
            val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
            shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID, tm)
            SPUtils.getInstance().clear()
            CacheDiskStaticUtils.clear()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity to Dart(activity)
        }

        /**
         * Each test is a new app process on the phone: the SDKs' state of the previous test (its
         * context, the receivers registered on its application, the login SDK's init, the OAID) is forgotten as a new
         * process would.
         */
        private fun newProcess() {
            LSAccelerator::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
            DeviceID.phoneOaid = null
            CtAuth::class.java.getDeclaredField("context").apply { isAccessible = true }.set(CtAuth.getInstance(), null)
            listOf("uiReceiver", "packageReceiver").forEach {
                ReceiverRegistrar::class.java.getDeclaredField(it).apply { isAccessible = true }.set(ReceiverRegistrar, null)
            }
        }

        /** Installs a launchable app [packageName] on the phone. */
        fun installApp(packageName: String, label: String = packageName) {
            val app = RuntimeEnvironment.getApplication()
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            })
            val component = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

    }
}
