/*
 * Collects device, app and network facts for the SDK from system services, package data and cached
 * storage. getDeviceId saves its first result in SPUtils, so later calls return the same id.
 * isVpnRunning combines a disk-cached flag with hasVpnTransport and isProcessRunning.
 * isMobileDataEnabled, isNetworkConnected and isWifiConnected are synchronized on this object and
 * return true when their system call throws, so a failure reads as connected or enabled. The
 * remaining helpers format durations and throwables, or read metadata and asset properties, and
 * fall back to fixed defaults on failure.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.SPUtils
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import java.io.IOException
import java.io.InputStream
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceInfoUtil {

    /**
     * Any SIM state other than absent or unknown counts as ready, so a PIN-locked SIM counts as
     * ready too.
     */
    @Synchronized
    private fun isSimCardReady(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = tm.simState
        return (simState != TelephonyManager.SIM_STATE_ABSENT
                && simState != TelephonyManager.SIM_STATE_UNKNOWN)
    }

    fun getDeviceId(context: Context): String {
        // Returns the stored id when one exists; otherwise it resolves an id, saves it and returns
        // it, so the value stays fixed across calls and restarts until preferences are cleared.
        var deviceId = SPUtils.getInstance().getString(PrefKeys.DEVICE_ID_KEY, "")
        if (TextUtils.isEmpty(deviceId)) {
            try {
                // A failure while reading the system id is swallowed, and the code falls through
                // to the random fallback.
                deviceId =
                    Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (ignore: Throwable) {
            }
            if (TextUtils.isEmpty(deviceId)) {
                // Fallback: a random UUID reduced through getStr16 to 16 lowercase hex characters.
                val rnd = UUID.randomUUID().toString()
                deviceId = getStr16(rnd).lowercase()
            }
            SPUtils.getInstance().put(PrefKeys.DEVICE_ID_KEY, deviceId)
        }
        return deviceId
    }

    /**
     * The middle 16 hex digits of the text's MD5 digest.
     */
    fun getStr16(text: String): String {
        return Md5Utils.md5(text).substring(8, 24)
    }

    fun getPackageName(context: Context): String {
        return context.packageName
    }

    fun getVersionCode(context: Context): Long {
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(context.packageName, 0)
            // On API 28 and later the long version code is read; earlier releases only expose the
            // int field. Any failure yields 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.longVersionCode
            }
            return info.versionCode.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    private fun hasVpnTransport(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null network list counts as no VPN.
        for (network in manager.allNetworks ?: return false) {
            val capabilities = manager.getNetworkCapabilities(network)
            if (capabilities != null) {
                // 传输类型为 VPN 且不具备 NOT_VPN 能力的网络
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) {
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun isMobileDataEnabled(context: Context): Boolean {
        try {
            // Without a usable SIM, mobile data is reported as off without asking the system.
            if (!isSimCardReady(context)) return false
            val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // getMobileDataEnabled is called through reflection; if the method is missing or the
            // call fails, the catch reports true.
            val method = ConnectivityManager::class.java
                .getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            return method.invoke(manager) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    @Synchronized
    fun isNetworkConnected(context: Context): Boolean {
        try {
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            // Connected only when an active network exists and reports connected.
            return info != null && info.isConnected
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    fun isCellularOnlyConnected(context: Context): Boolean {
        // True when some network is connected but Wi-Fi is not. Because isWifiConnected returns
        // true on failure, an error there makes this false.
        return isNetworkConnected(context) && !isWifiConnected(context)
    }

    @Synchronized
    fun isWifiConnected(context: Context): Boolean {
        try {
            val manager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return info != null && info.isConnected
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    /**
     * True only when all of these hold: the cached VPN_RUNNING_TAG flag is "1", a VPN-transport
     * network exists, and the process named by evmeria_process_name is running. Any exception gives
     * false.
     */
    fun isVpnRunning(): Boolean {
        try {
            // The flag is read from disk cache under AppConstants.RUNNING_STATE_TAG with default
            // "0", so a missing entry means not running. The && skips the process lookup when no
            // VPN network exists.
            if (CacheDiskStaticUtils.getString(AppConstants.RUNNING_STATE_TAG, "0") == "1") {
                return hasVpnTransport(LSAccelerator.context) && isProcessRunning(
                    LSAccelerator.context,
                    LSAccelerator.context.getString(R.string.evmeria_process_name)
                )
            }
            return false
        } catch (e: Exception) {
            AppLog.error("SysUtil", e.message)
            return false
        }
    }

    private fun isProcessRunning(context: Context, name: String): Boolean {
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Needs an exact process-name match. Exceptions here reach the caller, and isVpnRunning
        // turns them into false.
        for (process in manager.runningAppProcesses) {
            if (process.processName == name) {
                return true
            }
        }
        return false
    }

    fun throwableToString(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        try {
            // The output has the form "ex;frame;frame;[Caused by]: cause;frame;". Only one cause
            // level is included.
            val builder = StringBuilder()
            builder.append(throwable.toString()).append(";")

            val trace = throwable.stackTrace
            for (s in trace) {
                builder.append(s.toString()).append(";")
            }

            // Without a cause, the result ends after the top-level frames.
            val cause: Throwable = throwable.cause ?: return builder.toString()

            builder.append("[Caused by]: ")
            builder.append(cause.toString()).append(";")

            for (s in cause.stackTrace) {
                builder.append(s.toString()).append(";")
            }

            return builder.toString()
        } catch (ignore: Exception) {
        }

        // Reached only if building the string throws; it falls back to the message, or to an empty
        // string.
        return throwable.message ?: ""
    }

    fun getMetaData(ctx: Context, key: String, defaultValue: String = ""): String {
        val value: String
        // An empty key, a missing package manager or metadata bundle, a failed lookup and a null
        // or empty value all yield defaultValue.
        if (TextUtils.isEmpty(key)) {
            return defaultValue
        }
        try {
            val pm = ctx.packageManager ?: return defaultValue
            val appInfo = pm.getApplicationInfo(
                ctx.packageName, PackageManager.GET_META_DATA
            )
            val metaData = appInfo.metaData ?: return defaultValue
            val any = metaData[key]
            // Non-string metadata is rendered with toString, so an integer 5 becomes "5".
            value = any?.toString() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return defaultValue
        }

        return value.ifEmpty { defaultValue }
    }

    suspend fun loadPackageNames(context: Context): List<String> = withContext(Dispatchers.IO) {
        // Runs the package query on the IO dispatcher, so callers suspend instead of blocking.
        // Flag 0 requests no extra package details.
        context.packageManager.getInstalledPackages(0).map { it.packageName }
    }

    fun getVersionCodeOf(context: Context, packageName: String?): Long {
        // Returns -1 for a null or empty name and for any lookup failure, such as a package that
        // is not installed.
        if (packageName.isNullOrEmpty()) {
            return -1
        }
        try {
            val manager = context.packageManager
            val info = manager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.longVersionCode
            }
            return info.versionCode.toLong()
        } catch (e: Exception) {
            // A null exception message skips the log and returns -1 directly.
            AppLog.info("SysUtil", e.message ?: return -1)
        }
        return -1
    }

    fun getAppName(context: Context): String {
        // The context argument is unused; the name comes from AppUtils.
        return AppUtils.getAppName()
    }

    fun formatDuration(msDuration: Long): String {
        // Whole seconds, with negative values clamped to zero. For example, 3,725,000 ms gives
        // 3725 s, so hh 1, mm 2, ss 5, formatted as "01:02:05". Hours are not capped, so 100 hours
        // prints "100:00:00".
        var duration = msDuration / 1000

        if (duration < 0) duration = 0

        val hh = duration / 3600
        duration %= 3600
        val mm = duration / 60
        val ss = duration % 60

        return (if (hh < 10) "0$hh" else hh.toString() + "") + ":" +
                (if (mm < 10) "0$mm" else mm.toString() + "") + ":" +
                (if (ss < 10) "0$ss" else ss.toString() + "")
    }

    fun readAssetProperty(
        context: Context, fileName: String, key: String
    ): String? {
        val result: String?
        var inStream: InputStream? = null
        // properties stays null when the asset cannot be opened, so the result is "". If load
        // fails partway, the lookup runs on whatever was read.
        var properties: Properties? = null
        try {
            inStream = context.assets.open(fileName)
            properties = Properties()
            properties.load(inStream)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            try {
                // The stream is closed in finally whether or not loading succeeded.
                inStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // A key absent from a loaded file gives null, unlike the "" returned for an unreadable
        // file.
        result = if (properties == null) "" else properties.getProperty(key)
        return result
    }

}
