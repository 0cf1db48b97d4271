/*
 * Gives a short vibration when a call connects, picking the vibrator API by Android version and
 * swallowing any error.
 */
package ir.zentelin.app.call

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** A one-shot buzz used to mark the moment a call becomes live. */
object Haptics {

    /** Buzz once; any failure is ignored. */
    fun connected(context: Context) {
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                context.getSystemService(Vibrator::class.java)
            } ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A single short pulse.
                vibrator.vibrate(VibrationEffect.createOneShot(35, 110))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(35)
            }
        }
    }
}
