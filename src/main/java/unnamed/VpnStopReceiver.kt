package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evmeria.sdk.service.AccService
import java.lang.ref.SoftReference

class VpnStopReceiver(vpnService: AccService) : BroadcastReceiver() {
    /**
     * A soft reference, so once the service has been collected broadcasts are ignored.
     */
    private var serviceRef: SoftReference<AccService?> = SoftReference<AccService?>(vpnService)

    override fun onReceive(context: Context?, intent: Intent?) {
        val service = serviceRef.get()
        if (service != null) {
            // Only an int extra "key" of 4 disconnects; a missing extra reads as 0 and a null
            // intent as null.
            val state = intent?.getIntExtra("key", 0)
            if (state != null && state == 4) {
                service.disconnect()
            }
        }
    }
}
