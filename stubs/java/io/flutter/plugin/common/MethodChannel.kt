/* Stand-in for Flutter's MethodChannel (io.flutter is not served), carried by the BinaryMessenger stand-in. */
package io.flutter.plugin.common

/**
 * invokeMethod goes unencoded to dartHandler; unlike Flutter's, no overload takes a reply
 * callback.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartHandler?.invoke(name, method, arguments)
    }
}
