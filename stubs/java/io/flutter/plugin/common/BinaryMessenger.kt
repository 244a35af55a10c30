/*
 * Stand-in for the Flutter engine's messenger (io.flutter is not served). Instead of the Dart VM,
 * the start example and the tests play the Dart side through it: they send method calls to a
 * channel by name and read the reply, listen to an event channel, and receive the calls that the
 * platform side makes with invokeMethod.
 */
package io.flutter.plugin.common

import android.os.Looper

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side's handler of calls that the platform makes with invokeMethod. */
    var dartHandler: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /**
     * Dart calls [method] on [channel]; the platform answers through [reply], on the main thread
     * as the engine requires: an answer from another thread throws there.
     */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        val onMain = object : MethodChannel.Result {
            override fun success(result: Any?) = onMainThread { reply.success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onMainThread { reply.error(errorCode, errorMessage, errorDetails) }
            override fun notImplemented() = onMainThread { reply.notImplemented() }
        }
        if (handler == null) onMain.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), onMain)
    }

    private fun onMainThread(answer: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("a channel reply must be sent on the main thread, not on " + Thread.currentThread().name)
        }
        answer()
    }

    /** Dart listens to the event channel [channel]. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }

    /** Dart stops listening to [channel]. */
    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
