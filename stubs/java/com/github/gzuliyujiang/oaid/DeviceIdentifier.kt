/* Stand-in for the OAID library (device identifier, not served): registration keeps the application. */
package com.github.gzuliyujiang.oaid

import android.app.Application

object DeviceIdentifier {
    var application: Application? = null
        private set

    fun register(application: Application) {
        this.application = application
    }
}
