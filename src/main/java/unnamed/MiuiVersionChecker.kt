/*
 * Reports whether the ROM is Xiaomi and its version's first two digits form a number of at least
 * 14; parse errors are logged and give false.
 */
package unnamed

import com.blankj.utilcode.util.RomUtils

fun isXiaomi14OrLater(): Boolean {
    if (RomUtils.isXiaomi()) {
        try {
            val romInfo = RomUtils.getRomInfo()
            val version: String? = romInfo.version
            val versionStr: String = (version ?: "").extractDigits()
            // "V14.0.5" gives digits "1405" and the value 14; fewer than two digits gives "0".
            val miuiVersion = if (versionStr.length > 1) {
                versionStr.substring(0, 2)
            } else {
                "0"
            }
            val miuiVersionInt = miuiVersion.toInt()

            if (miuiVersionInt >= 14) {
                return true
            }
        } catch (error: java.lang.Exception) {
            AppLog.info("RomUtils", error.message)
        }
    }
    return false
}
