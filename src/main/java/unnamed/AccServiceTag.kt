package unnamed

/**
 * LOG 的TAG
 */
object AccServiceTag{
    /**
     * Log tag string, private to this object.
     */
    private const val TAG = "AccService"
}
