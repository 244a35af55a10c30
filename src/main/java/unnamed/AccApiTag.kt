package unnamed

/**
 * LOG 的TAG
 */
object AccApiTag {

    /**
     * Public, unlike the other tag objects, so other classes can reference it.
     */
    const val TAG = "AccApi"
}
