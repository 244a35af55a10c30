/*
 * Stand-in for the OAID library (device identifier, not served). It answers as the phone's
 * identifier provider would: phoneOaid is what the phone's provider holds, null on a phone
 * without one; only the host playing the phone (a test or the start example) sets it.
 */
package com.github.gzuliyujiang.oaid

import android.content.Context

object DeviceID {
    @Volatile
    var phoneOaid: String? = null

    fun supportedOAID(context: Context): Boolean = !phoneOaid.isNullOrEmpty()

    fun getOAID(context: Context, getter: IGetter) {
        val oaid = phoneOaid
        if (oaid.isNullOrEmpty()) {
            getter.onOAIDGetError(IllegalStateException("OAID is not supported on this device"))
        } else {
            getter.onOAIDGetComplete(oaid)
        }
    }
}
