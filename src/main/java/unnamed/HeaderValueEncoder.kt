package unnamed

import com.blankj.utilcode.util.EncodeUtils

/**
 * HTTP header values must be ASCII, so names such as the app's are URL-encoded; null becomes "".
 */
object HeaderValueEncoder {
    fun encode(value: String?): String = EncodeUtils.urlEncode(value ?: "")
}
