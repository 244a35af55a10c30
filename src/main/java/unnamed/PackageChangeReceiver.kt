/*
 * Stops acceleration when the game currently being accelerated is installed, replaced or removed.
 * Each package broadcast's data string is split on ":", and the second part is taken as the
 * package name and checked against the accelerating game.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evmeria.sdk.LSAccelerator

/**
 * 退出游戏安装或者卸载 需要退出加速的监听
 *
 */
class PackageChangeReceiver : BroadcastReceiver() {

    private fun stopAccIfPackage(packageName: String?) {
        // Nothing happens unless the VPN is running and a package name is present.
        packageName?.takeIf { DeviceInfoUtil.isVpnRunning() } ?: return
        LSAccelerator.apply {
            if (getAcceleratingGame()?.packages ==  packageName)
                stopAcc()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> {
                val data = intent?.dataString
                data?.let {
                    AppLog.info("ApkInstallReceiver", "ApkInstallReceiver install：$it")
                    // E.g. "package:com.example.game" splits into two parts, leaving
                    // "com.example.game"; data without a ":" is ignored.
                    val ret = it.split(":")
                    if (ret.size >= 2)
                        stopAccIfPackage(ret[1])
                }
            }

            Intent.ACTION_PACKAGE_REMOVED -> {
                val data = intent?.dataString
                data?.let {
                    AppLog.info("ApkInstallReceiver", "ApkInstallReceiver uninstall：$it")
                    val ret = it.split(":")
                    if (ret.size >= 2)
                        stopAccIfPackage(ret[1])
                }
            }
        }
    }

}
