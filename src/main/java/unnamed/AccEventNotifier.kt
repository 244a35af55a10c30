/*
 * Keeps one tick timer firing every second; startTimer cancels any earlier timer and records
 * startTime, which TickTask uses to measure elapsed milliseconds.
 */
package unnamed

import java.util.Timer

object AccEventNotifier {
    var timer: Timer? = null
        private set
    var startTime: Long = 0L

    fun startTimer() {
        stopTimer()
        startTime = System.currentTimeMillis()
        Timer().also { timer = it }.schedule(TickTask(), 0, 1000)
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
