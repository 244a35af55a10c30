/*
 * Turns the status broadcasts from AccBroadcastSender into listener callbacks on LSAccelerator by
 * reading the integer "key" extra, and reports AccManager's cached area id with each callback. On
 * start it also starts the event timer and ping monitor; on stop it halts both before reporting. A
 * null intent or a missing key yields null or 0, which matches no branch, so nothing happens.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evmeria.sdk.LSAccelerator

/**
 * Description：加速相关状态接收器
 *
 */
class AccStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.getIntExtra("key", 0)) {
            31 -> {
                AppLog.info(
                    "AccStatusReceiver",
                    "onReceive 加速成功 LSAccelerator.onStarted gameID${AccManager.getCachedAreaId()}"
                )
                LSAccelerator.accListener?.onStarted(AccManager.getCachedAreaId())
                AccEventNotifier.startTimer()
                PingMonitor.start()
            }

            32 -> {
                AppLog.info(
                    "AccStatusReceiver",
                    "onReceive 加速失败 LSAccelerator.onStartFailure"
                )
                // Missing content falls back to an empty string, so the listener never gets a null
                // message.
                val msg = intent?.getStringExtra("content") ?: ""
                LSAccelerator.accListener?.onStartFailure(AccManager.getCachedAreaId(), msg)
            }


            41 -> {
                AccEventNotifier.stopTimer()
                PingMonitor.stop(true)
                AppLog.info(
                    "AccStatusReceiver",
                    "onReceive 加速结束 LSAccelerator.onAcceleratorTick onStopped"
                )
                LSAccelerator.accListener?.onAcceleratorTick(
                    AccManager.getCachedAreaId(),
                    0,
                    "00:00:00"
                )
                LSAccelerator.accListener?.onStopped(AccManager.getCachedAreaId())
            }


        }
    }
}
