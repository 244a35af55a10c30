/*
 * Sends accelerator status as broadcasts limited to this app's own package. Each broadcast carries
 * an integer type under "key" and optional text under "content". AccStatusReceiver reads those
 * extras and maps 31 to started, 32 to start failure and 41 to stopped.
 */
package unnamed

import android.content.Context
import android.content.Intent

/**
 * Description：加速状态相关的广播
 */
object AccBroadcastSender {

    fun notifyStarted(ctx: Context) {
        sendUiBroadcast(ctx, 31, null)
    }
    fun notifyStartFailure(ctx: Context, content: String?) {
        // A null message becomes an empty string, so a failure broadcast always carries the
        // content extra.
        sendUiBroadcast(ctx, 32, content ?: "")
    }
    fun notifyStopped(ctx: Context) {
        sendUiBroadcast(ctx, 41, null)
    }

    private fun sendUiBroadcast(context: Context, type: Int, content: String? = null) {
        sendBroadcast(context, "com.evmeria.sdk.action.ui", type, content)
    }

    fun sendServiceBroadcast(ctx: Context, type: Int, content: String? = null) {
        sendBroadcast(ctx, "com.evmeria.sdk.action.service", type, content)
    }

    private fun sendBroadcast(context: Context, action: String, type: Int, content: String? = null) {
        try {
            val intent = Intent()
            intent.action = action
            intent.setPackage(context.packageName)
            intent.putExtra("key", type)
            intent.putExtra("packageName", "")
            content?.let {
                intent.putExtra("content", it)
            }
            context.sendBroadcast(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
