/*
 * On each tick while a timer is set, computes the milliseconds since startTime, formats them, and
 * posts onAcceleratorTick to the main thread with the cached area id.
 */
package unnamed

import com.evmeria.sdk.LSAccelerator
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TickTask: TimerTask() {
    override fun run() {
        // Ticks are skipped once stopTimer has set timer to null.
        AccEventNotifier.timer?.run {
            val timestamp = System.currentTimeMillis() - AccEventNotifier.startTime
            val formattedTime = DeviceInfoUtil.formatDuration(timestamp)
            GlobalScope.launch(Dispatchers.Main) {
                LSAccelerator.accListener?.onAcceleratorTick(
                    AccManager.getCachedAreaId(),
                    timestamp,
                    formattedTime
                )
            }
        }
    }
}
