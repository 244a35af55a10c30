/*
 * Picks API and report endpoints by LSAccelerator.envType, sending any type other than RELEASE or
 * TEST to test hosts.
 */
package unnamed

import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.EnvType
import kotlin.math.floor

object ServerConfig {
    fun randomApiUrl(): String {
        val urls = getApiUrls()
        // Math.random is in [0,1), so the index runs from 0 to size-1; with three URLs, 0.7 gives
        // floor(2.1) = 2, and with the single URL listed here it is always 0.
        return urls[floor(Math.random() * urls.size).toInt()]
    }

    fun getApiUrls(): Array<String> {
        return when (LSAccelerator.envType) {
            EnvType.RELEASE -> arrayOf("https://opapi.service.example/mathematical/")
            EnvType.TEST -> arrayOf("https://test-opapi.service.example/mathematical/")
            else -> arrayOf("https://test-opapi.service.example/mathematical/")
        }
    }

    fun getDomain(): String {
        return "service.example"
    }

    fun getReportUrl(): String {
        return when (LSAccelerator.envType) {
            EnvType.RELEASE -> "https://opapi1.service.example/assist/report/engine"
            EnvType.TEST -> "https://test-opapi.report.example/assist/report/engine"
            else -> "https://test1-opapi.report.example/assist/report/engine"
        }
    }

    fun getPlaceholder(): String {
        return ""
    }
}
