/*
 * Holds the log tag "AccManager" as a private constant.
 */
package unnamed

/**
 * Description：LOG 的TAG
 */
object AccManagerTag {
    private const val TAG = "AccManager"
}
