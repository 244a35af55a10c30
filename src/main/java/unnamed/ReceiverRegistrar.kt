/*
 * Registers two broadcast receivers on the SDK context. One listens for a custom UI action, and
 * the other listens for package added, replaced and removed events. Each receiver is kept in a
 * field so the next register call can unregister it before creating a new one, which leaves at
 * most one of each kind registered.
 */
package unnamed

import android.content.Intent
import android.content.IntentFilter
import com.evmeria.sdk.LSAccelerator

object ReceiverRegistrar {
    private var uiReceiver: AccStatusReceiver? = null
    private fun registerUiReceiver() {
        // 解注册旧的接收器
        uiReceiver?.let {
            LSAccelerator.context.unregisterReceiver(it)
            uiReceiver = null
        }

        // 注册新的接收器
        val newReceiver = AccStatusReceiver().also {
            uiReceiver = it
        }
        val filter = IntentFilter("com.evmeria.sdk.action.ui")
        LSAccelerator.context.registerReceiver(newReceiver, filter, null, null)
    }

    private var packageReceiver: PackageChangeReceiver? = null
    private fun registerPackageReceiver() {
        packageReceiver?.let {
            LSAccelerator.context.unregisterReceiver(it)
            packageReceiver = null
        }
        // 注册包安装/删除监听
        val newReceiver = PackageChangeReceiver().also {
            packageReceiver = it
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: URI, so without this data scheme the filter
            // would match none of them.
            addDataScheme("package")
        }
        LSAccelerator.context.registerReceiver(newReceiver, filter, null, null)
    }

    /**
     * Each call replaces the current UI and package receivers.
     */
    fun register() {
        registerUiReceiver()
        registerPackageReceiver()
    }
}
