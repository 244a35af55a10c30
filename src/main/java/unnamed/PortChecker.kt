/*
 * Returns true only if toInt succeeds, so out-of-range text like "3000000000" gives false.
 */
package unnamed

fun String.isNumeric(): Boolean {
    return try {
        this.toInt()
        true
    } catch (e: NumberFormatException) {
        false
    }
}
