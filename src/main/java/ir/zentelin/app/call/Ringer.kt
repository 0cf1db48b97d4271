/*
 * Keeps at most one ringtone and one vibrator for an incoming call in shared fields that start()
 * fills and stop() clears. start() always calls stop() first, so a second start replaces the
 * earlier alerts instead of stacking them. The ringer mode is read once per start(), so a later
 * mode change does not alter alerts that are already running.
 */
package ir.zentelin.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Rings and vibrates for incoming calls, following the system ringer mode:
 * the default ringtone plays only in normal mode, vibration runs in normal
 * and vibrate mode, silent mode does neither.
 */
object Ringer {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    fun start(ctx: Context) {
        stop() // idempotent: never two simultaneous loops
        // Without an AudioManager, neither ringtone nor vibration starts.
        val am = ctx.getSystemService(AudioManager::class.java) ?: return

        val audioAttrs =
            AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            val ring = RingtoneManager.getRingtone(ctx, Settings.System.DEFAULT_RINGTONE_URI)
            if (ring != null) {
                ring.audioAttributes = audioAttrs
                // Below API 28 the ringtone plays once and does not repeat.
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    // Platform loop when available (API 28+).
                    ring.isLooping = true
                }
                // A failing play() is ignored; the ringtone is still stored so that stop() can
                // reach it.
                runCatching { ring.play() }
            }
            ringtone = ring
        }

        // Vibrate in normal and vibrate mode, not in silent mode.
        if (am.ringerMode == AudioManager.RINGER_MODE_SILENT) return

        // VibratorManager is only available on API 31+.
        vibrator =
            if (VERSION.SDK_INT >= VERSION_CODES.S) {
                ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Vibrator::class.java)
            }
        // 800 ms on, 800 ms off, repeating from step 0.
        val pattern = longArrayOf(0, 800, 800)
        runCatching {
            // VibrationEffect needs API 26; older devices use the deprecated long-array overload
            // with the same pattern and repeat index.
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0), audioAttrs)
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0, audioAttrs)
            }
        }
    }

    /**
     * When nothing was started, both fields are null and the calls do nothing.
     */
    fun stop() {
        runCatching { ringtone?.stop() }
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }
}
