/*
 * Chooses between a one-shot sound and a short vibration from the ringer state at the moment play
 * is called. sound builds a fresh MediaPlayer each time, which frees itself through its completion
 * and error callbacks. vibrate picks the vibrator service by API level. play wraps both in
 * runCatching, so failures from either path stop there.
 */
package ir.zentelin.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** The app's local alert for an incoming message: the default notification
 *  sound, or a short vibration. */
object MessageAlert {

    /**
     * Waveform timings in ms: no delay, then 350 ms on; the -1 repeat index plays it once.
     */
    private val PATTERN = longArrayOf(0, 350)

    private val ATTRIBUTES = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Sound only in normal ringer mode with the notification stream audible,
     *  vibration otherwise. Never throws. */
    fun play(context: Context) {
        runCatching {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Silent or vibrate mode, or a notification volume of 0, all lead to vibration
            // instead.
            if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
            ) {
                sound(context)
            } else {
                vibrate(context)
            }
        }
    }

    /** Plays the default notification sound; the player releases itself when
     *  done or on error. */
    private fun sound(context: Context) {
        // With no default notification sound, nothing plays and no vibration happens either.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(ATTRIBUTES)
            player.setDataSource(context.applicationContext, uri)
            player.setOnCompletionListener { it.release() }
            player.setOnErrorListener { mp, _, _ -> mp.release(); true }
            player.prepare()
            player.start()
        } catch (e: Throwable) {
            player.release()
            // Released here because the listeners never fire if setup fails; the rethrow is
            // absorbed by play's runCatching.
            throw e
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrate(context: Context) {
        // VibratorManager exists from Android 12 (S); older versions use the deprecated
        // VIBRATOR_SERVICE, hence the suppression.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, -1))
        } else {
            vibrator.vibrate(PATTERN, -1)
        }
    }
}
