/*
 * Holds the console logging switch read by AppLog and ApiClient, off until setConsoleEnabled turns
 * it on, plus the network log tags.
 */
package unnamed

object LogState {
    private const val DEFAULT_TAG = "ACCLOG"
    private const val DEFAULT_ENABLED = true
    const val NET_REQUEST_TAG = "Net_Request"
    const val NET_RESPONSE_TAG = "Net_Response"
    private var consoleEnabled = false

    fun isConsoleEnabled(): Boolean {
        return consoleEnabled
    }

    fun setConsoleEnabled(enabled: Boolean) {
        consoleEnabled = enabled
    }
}
