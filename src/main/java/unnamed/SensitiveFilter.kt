/*
 * Masks phone numbers, quoted URLs, token URLs, IP:port pairs and USER/PASS words in text. The
 * patterns run in a fixed order, so later patterns see the stars added by earlier ones. Each
 * replacement uses buildStars, which caps any run at 30 stars. Any exception turns the output into
 * an empty string rather than returning unmasked text.
 */
package unnamed

import kotlin.text.Regex

object SensitiveFilter {
    private const val TAG = "NLogUtil"

    private const val MASK_CHAR = "*"

    // 手机号码匹配规则：以1开头，第二位为3-9，后跟9位数字
    private val PHONE_PATTERN = Regex("1[3-9]\\d{9}")

    // 具有http、https、HTTP、HTTPS的URL匹配规则
    private val URL_PATTERN =
        Regex("\"(http://|https://|HTTP://|HTTPS://).*?\"")

    // token中具有url链接的url匹配正则表达式
    private val URL_TOKEN_PATTERN =
        Regex("(http://|https://|HTTP://|HTTPS://).*? =_=")

    // ip地址+端口号匹配规则
    private val IP_PATTERN = Regex("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+")

    // 用户名密码匹配规则：USER、PASS、user或pass，后面跟任意个数字
    private val CREDENTIAL_PATTERN = Regex("(USER|PASS|user|pass)\\d*")

    fun filterNodeConfig(s: String?): String? {
        var s = s
        // Null or empty input is returned unchanged.
        if (s == null || s.isEmpty()) {
            return s
        }
        try {
            var tempStr = s
            // For example, "13812345678" becomes "138****5678".
            tempStr = PHONE_PATTERN.replace(tempStr) {
                it.value.replaceRange(
                    3,
                    7,
                    buildStars(4)
                ) // 手机号前3位后4位之间用4个*替换
            }
            tempStr = URL_PATTERN.replace(tempStr) {
                // The replaced span and the star count are both the length minus 17, so a
                // 30-character match keeps its length and gets 13 stars, up to the 30-star cap.
                if (it.value.length > 17) {
                    it.value.replaceRange(
                        9, it.value.length - 8,
                        buildStars(it.value.length - 17)
                    )     // 敏感url保留前9个字符和后8个字符，其余替换成星号*
                } else {
                    it.value
                }
            }
            tempStr = URL_TOKEN_PATTERN.replace(tempStr) {
                // This also uses the length minus 17 for both span and stars, but only matches
                // longer than 19 characters are masked.
                if (it.value.length > 19) {
                    it.value.replaceRange(
                        8,
                        it.value.length - 9,
                        buildStars(it.value.length - 17)
                    ) // 敏感url保留前8个字符和后9个字符，中间部分替换成星号*
                } else {
                    it.value
                }
            }
            tempStr = IP_PATTERN.replace(tempStr) {
                val dataArray = it.value.split(":")
                val ipAddress: String
                val port: String
                if (dataArray.size == 2) {
                    ipAddress = dataArray[0]
                    port = dataArray[1]
                } else if (dataArray.isNotEmpty()) {
                    ipAddress = dataArray[0]
                    port = ""
                } else {
                    ipAddress = ""
                    port = ""
                }

                val ipAddressArray = ipAddress.split(".")
                var value = it.value
                for (ipSection in ipAddressArray) {
                    value = value.replaceFirst(ipSection, buildStars(ipSection.length))
                }
                value = value.replaceFirst(port, buildStars(port.length))
                value
            }
            // The whole match is starred, so "PASS12" becomes "******".
            tempStr = CREDENTIAL_PATTERN.replace(tempStr) {
                it.value.replace(
                    it.value,
                    buildStars(it.value.length)
                ) // 敏感用户名密码，全打码
            }
            s = tempStr
        } catch (ex: Exception) {
            s = ""
            AppLog.info(TAG, "filterNodeConfig error: " + ex.message)
        }
        return s
    }

    /**
     * A zero or negative count gives no stars.
     */
    private fun buildStars(count: Int): String {
        if (count <= 0) return ""
        return MASK_CHAR.repeat(
            count.coerceAtMost(30)
        )
    }
}
