package unnamed

/**
 * Run by LSAccelerator.init once the context is set.
 */
object SdkInitializer {
    fun initialize() {
        ReceiverRegistrar.register()
    }
}
