package unnamed

import com.blankj.utilcode.util.EncryptUtils

object Md5Utils {
    /**
     * Upper-case hex digest of the UTF-8 text.
     */
    fun md5(text: String): String = EncryptUtils.encryptMD5ToString(text)
}
