/*
 * Holds acceleration metrics; isEmpty returns true when any of its four values is null.
 */
package com.evmeria.sdk.bean

data class AccEffect(
    var ping: Int? = null,
    var loss: Int? = null,
    var improved: Int? = null,
    internal var stability: Int? = null
) {
    internal fun isEmpty(): Boolean {
        return ping == null || loss == null || stability == null || improved == null
    }
}
