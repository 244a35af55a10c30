/*
 * Holds fixed keys, tags and URIs; cachePath is built from the app's external cache directory on
 * first read and then kept.
 */
package unnamed

import com.blankj.utilcode.util.Utils

object AppConstants {
    const val APP_KEY = "YOUR_APP_KEY"
    val cachePath: String by lazy {
        "${Utils.getApp().externalCacheDir?.absolutePath}/engineCache/ipdatacloud_country.dat"
    }
    const val PROTOCOL_VERSION: Int = 2
    const val RUNNING_STATE_TAG = "VPN_RUNNING_TAG"
    const val NOTIFICATION_URI = "evmeria://notifycation"
}
