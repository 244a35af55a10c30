/* Stand-in for the China Telecom one-key login SDK (sign-in service, not served): the app's page layouts and view ids. */
package cn.com.chinatelecom.account.sdk

/**
 * Builder collects layout and view ids for build() to copy into read-only fields; the nine view
 * ids map by position, back first and privacy text last, and unset ids stay 0.
 */
class AuthPageConfig private constructor(b: Builder) {
    val authLayoutId = b.authLayoutId
    val backId = b.viewIds[0]
    val phoneId = b.viewIds[1]
    val brandId = b.viewIds[2]
    val loginId = b.viewIds[3]
    val loadingId = b.viewIds[4]
    val loginTextId = b.viewIds[5]
    val otherLoginId = b.viewIds[6]
    val privacyCheckId = b.viewIds[7]
    val privacyTextId = b.viewIds[8]
    val dialogLayoutId = b.dialogLayoutId
    val dialogIds = b.dialogIds
    val webviewLayoutId = b.webviewLayoutId
    val webviewIds = b.webviewIds

    class Builder {
        internal var authLayoutId = 0
        internal var viewIds = IntArray(9)
        internal var dialogLayoutId = 0
        internal var dialogIds = IntArray(3)
        internal var webviewLayoutId = 0
        internal var webviewIds = IntArray(3)

        fun setAuthActivityLayoutId(id: Int) = apply { authLayoutId = id }
        fun setAuthActivityViewIds(
            back: Int, phone: Int, brand: Int, login: Int, loading: Int, loginText: Int,
            otherLogin: Int, privacyCheck: Int, privacyText: Int
        ) = apply {
            viewIds = intArrayOf(back, phone, brand, login, loading, loginText, otherLogin, privacyCheck, privacyText)
        }
        fun setPrivacyDialogLayoutId(id: Int) = apply { dialogLayoutId = id }
        fun setPrivacyDialogViewIds(content: Int, cancel: Int, confirm: Int) = apply {
            dialogIds = intArrayOf(content, cancel, confirm)
        }
        fun setWebviewActivityLayoutId(id: Int) = apply { webviewLayoutId = id }
        fun setWebviewActivityViewIds(goBack: Int, progress: Int, webview: Int) = apply {
            webviewIds = intArrayOf(goBack, progress, webview)
        }
        fun build() = AuthPageConfig(this)
    }
}
