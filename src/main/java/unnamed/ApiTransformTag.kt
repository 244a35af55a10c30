/*
 * Holds the log tag "ApiTransform" as a private constant.
 */
package unnamed

/**
 * Description：LOG 的TAG
 */
object ApiTransformTag {
    private const val TAG = "ApiTransform"
}
