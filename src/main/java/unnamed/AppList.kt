package unnamed

import com.blankj.utilcode.util.AppUtils

/**
 * Apps that the tunnel adds beside the game (the services games sign in and update through) and
 * apps it leaves out when it carries every app (the store's downloads); only installed ones, since
 * the VPN builder refuses a package the phone lacks.
 */
object AppList {
    private val allowedApps = listOf("com.google.android.gms", "com.google.android.gsf")
    private val disallowedApps = listOf("com.android.vending")

    fun getAllowedApps(): List<String> = allowedApps.filter { AppUtils.isAppInstalled(it) }

    fun getDisallowedApps(): List<String> = disallowedApps.filter { AppUtils.isAppInstalled(it) }
}
