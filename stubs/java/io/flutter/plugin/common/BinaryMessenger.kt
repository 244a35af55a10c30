/*
 * Stand-in for the Flutter engine's messenger (io.flutter is not served). Instead of the Dart VM,
 * the start example and the tests play the Dart side through it: they send method calls to a
 * channel by name and read the reply, listen to an event channel, and receive the calls that the
 * platform side makes with invokeMethod.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side's handler of calls that the platform makes with invokeMethod. */
    var dartHandler: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /** Dart calls [method] on [channel]; the platform answers through [reply]. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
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
