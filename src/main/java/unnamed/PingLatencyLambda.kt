/*
 * Runs a ping command and returns the average round-trip time parsed from its summary line, or 200
 * when that line is absent or malformed.
 */
package unnamed

import android.util.Log

class PingLatencyLambda(private val command:String) {

    private fun ping(): Float {
        val process = Runtime.getRuntime().exec(command)
        val output =
            process.inputStream.bufferedReader(charset = Charsets.UTF_8).use { br -> br.readText() }
        // The output has ended, so the tool is done; this reaps it and closes its other streams.
        process.destroy()
        var delay: Float = 200F
        if (output.isNotEmpty() && output.contains("min/avg/max/mdev") && output.length > output.indexOf("min/avg/max/mdev") + 19) {
            // Skipping the 16-char label plus " = " lands on the values; splitting on "/" puts avg
            // at index 1, so "1.2/3.4/5.6/0.7 ms" yields 3.4.
            val summary: String = output.substring(output.indexOf("min/avg/max/mdev") + 19)
            Log.d("ApiTransform", summary)
            val strings = summary.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (strings.size > 1 && strings[1].length < 10) {
                delay = strings[1].toFloat()
            }
        }
        return delay
    }

    suspend operator fun invoke() = ping()

}
