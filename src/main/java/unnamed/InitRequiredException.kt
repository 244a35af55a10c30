/*
 * Unchecked exception whose fixed message says to call LSAccelerator.init(context) first.
 */
package unnamed

class InitRequiredException: RuntimeException("Please call LSAccelerator.init(context) at first.")
