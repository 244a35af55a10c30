/*
 * Reads the device's OAID asynchronously through DeviceID, always using the application context.
 * It passes the callback the identifier, or an empty string on error, which callers cannot tell
 * apart from an empty result.
 */
package com.elnolia.qingfenggame

import android.content.Context
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

/**
 * 通过OAID库读取设备OAID，失败时回调空字符串
 */
class OaidHelper(private val context: Context) {
    fun getOAID(callback: (String) -> Unit) {
        DeviceID.getOAID(context.applicationContext, object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                callback(result)
            }

            override fun onOAIDGetError(error: Exception) {
                callback("")
            }
        })
    }
}
