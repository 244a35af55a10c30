/* Stand-in for the China Telecom one-key login SDK (sign-in service, not served): texts and links of the pages. */
package cn.com.chinatelecom.account.sdk

/**
 * Builder keeps page and dialog texts for build(); each link is packed as start, end and color,
 * which AuthActivity colors only when end fits the dialog text.
 */
class AuthViewConfig private constructor(b: Builder) {
    val privacyTextId = b.privacyTextId
    val privacyText = b.privacyText
    val dialogTextId = b.dialogTextId
    val dialogText = b.dialogText
    val dialogTextColor = b.dialogTextColor
    val dialogTextSize = b.dialogTextSize
    val ctLink = b.ctLink
    val customLink = b.customLink
    val customUrl = b.customUrl
    val customTitle = b.customTitle

    class Builder {
        internal var privacyTextId = 0
        internal var privacyText: CharSequence? = null
        internal var dialogTextId = 0
        internal var dialogText = ""
        internal var dialogTextColor = 0
        internal var dialogTextSize = 14
        internal var ctLink: IntArray? = null
        internal var customLink: IntArray? = null
        internal var customUrl = ""
        internal var customTitle = ""

        fun setPrivacyTextView(id: Int, text: CharSequence) = apply {
            privacyTextId = id
            privacyText = text
        }
        fun setDialogPrivacyText(id: Int, text: String, color: Int, sizeSp: Int) = apply {
            dialogTextId = id
            dialogText = text
            dialogTextColor = color
            dialogTextSize = sizeSp
        }
        fun setDialogCtAccountPrivacyProtocolLink(start: Int, end: Int, color: Int) = apply {
            ctLink = intArrayOf(start, end, color)
        }
        fun setDialogCustomPrivacyProtocolLink(start: Int, end: Int, color: Int, url: String, title: String) = apply {
            customLink = intArrayOf(start, end, color)
            customUrl = url
            customTitle = title
        }
        fun build() = AuthViewConfig(this)
    }
}
