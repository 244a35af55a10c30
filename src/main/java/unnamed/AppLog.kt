/*
 * Wraps LogUtils with tagged, level-specific helpers that all feed one synchronized writer. First
 * use of AppLog configures LogUtils, seeding the console switch from LogState and writing files
 * under the app's external cache; setConsoleEnabled keeps LogState and LogUtils in step. A line
 * that parses as a JSON object is printed as formatted JSON, any other line at its level, and the
 * network tags are written without header or border.
 */
package unnamed

import com.blankj.utilcode.util.LogUtils
import com.evmeria.sdk.LSAccelerator
import org.json.JSONObject

object AppLog {
    const val LOG_SEPARATOR = " =_="
    const val DEBUG_ENABLED = true

    init {
        LogUtils.getConfig()
            .setConsoleSwitch(LogState.isConsoleEnabled())
            .setBorderSwitch(true)
            .setStackDeep(3)
            .setStackOffset(2)
            .setDir("${LSAccelerator.context.externalCacheDir?.absolutePath}/appLogs/")
            .setFileFilter(LogUtils.I)
            .setFilePrefix("acclog")
            .setFileExtension(".log")
            .setLog2FileSwitch(true)
            .setSaveDays(3)
    }

    fun setConsoleEnabled(enabled: Boolean) {
        LogState.setConsoleEnabled(enabled)
        LogUtils.getConfig().setConsoleSwitch(enabled)
    }

    fun setFileLogEnabled(enabled: Boolean) {
        LogUtils.getConfig().setLog2FileSwitch(enabled)
    }

    fun isConsoleEnabled(): Boolean {
        return LogState.isConsoleEnabled()
    }

    fun getCurrentLogFilePath(): String {
        return LogUtils.getCurrentLogFilePath()
    }

    @JvmOverloads
    fun debug(message: Any?, showHeader: Boolean = false) {
        // Null messages are dropped here and in every other helper, so nothing is logged for them.
        if (message == null) return
        debug("ACCLOG", message, showHeader)
    }

    @JvmOverloads
    fun debug(tag: String, message: Any?, showHeader: Boolean = false) {
        if (message != null) logLine(tag, message.toString(), LogUtils.D, showHeader)
    }

    @JvmOverloads
    fun info(message: Any?, showHeader: Boolean = false) {
        if (message != null) info("ACCLOG", message, showHeader)
    }

    @JvmOverloads
    fun info(tag: String, message: Any?, showHeader: Boolean = false) {
        if (message != null) logLine(tag, message.toString(), LogUtils.I, showHeader)
    }

    @JvmOverloads
    fun verbose(message: Any?, showHeader: Boolean = false) {
        if (message != null) verbose("ACCLOG", message, showHeader)
    }

    @JvmOverloads
    fun verbose(tag: String, message: Any?, showHeader: Boolean = false) {
        if (message != null) logLine(tag, message.toString(), LogUtils.V, showHeader)
    }

    @JvmOverloads
    fun warn(message: Any?, showHeader: Boolean = false) {
        if (message != null) warn("ACCLOG", message, showHeader)
    }

    @JvmOverloads
    fun warn(tag: String, message: Any?, showHeader: Boolean = false) {
        if (message != null) logLine(tag, message.toString(), LogUtils.W, showHeader)
    }

    @JvmOverloads
    fun error(message: Any?, showHeader: Boolean = false) {
        if (message != null) error("ACCLOG", message, showHeader)
    }

    @JvmOverloads
    fun error(tag: String, message: Any?, showHeader: Boolean = false) {
        if (message != null) logLine(tag, message.toString(), LogUtils.E, showHeader)
    }

    /**
     * Only the class name and message are logged, not the stack trace.
     */
    fun logException(tag: String = "ACCLOG", e: Exception) {
        error(tag, "${e.javaClass.simpleName} ${e.message}")
    }

    /**
     * Synchronized because each call flips the shared LogUtils header and border switches before
     * logging; without the lock, one thread's switches could apply to another thread's line.
     */
    @Synchronized
    private fun logLine(tag: String, message: String, level: Int, showHeader: Boolean) {
        val isNetworkLog = tag == LogState.NET_REQUEST_TAG || tag == LogState.NET_RESPONSE_TAG
        val config = LogUtils.getConfig()
        config.setLogHeadSwitch(!isNetworkLog)
        config.setBorderSwitch(!isNetworkLog)

        // Sensitive content is filtered only when requested by the caller
        val content = if (showHeader) SensitiveFilter.filterNodeConfig(message) ?: "" else message

        if (isJson(content)) {
            LogUtils.json(level, tag, content)
        } else {
            when (level) {
                LogUtils.V -> LogUtils.vTag(tag, content)
                LogUtils.D -> LogUtils.dTag(tag, content)
                LogUtils.I -> LogUtils.iTag(tag, content)
                LogUtils.W -> LogUtils.wTag(tag, content)
                LogUtils.E -> LogUtils.eTag(tag, content)
                else -> LogUtils.dTag(tag, content)
            }
        }
    }

    /**
     * Only a JSON object counts; an array such as [1,2] or plain text takes the level-based path.
     */
    private fun isJson(str: String): Boolean {
        return try {
            JSONObject(str)
            true
        } catch (e: Exception) {
            false
        }
    }
}
