/*
 * Builds short 16-bit mono PCM clips at 8 kHz in memory and plays each one through a static
 * AudioTrack, keeping at most one live track in the shared track field. Each starter that does not
 * return early first calls stop(), which releases the previous track and clears mode, then fills a
 * sample buffer and hands it to playTrack. mode is set only when a track was created, and that
 * lets the looping starters skip a repeated call. All public methods synchronize on the object, so
 * building a clip and swapping the track never interleave between threads.
 */
package ir.zentelin.app.call

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.cos
import kotlin.math.sin

/**
 * Call-feedback tones, generated as PCM at runtime:
 *
 *  • [startConnecting] — a 330 Hz + 495 Hz tone while an outgoing call is
 *    connecting: 1 s of tone, then 1 s of silence, looped.
 *  • [start] — ringback (425 Hz, 1 s on / 3 s off, looped) so the caller
 *    hears the line ringing instead of silence.
 *  • [playEndTone] — one-shot hang-up, busy and call-ended tones.
 *
 * Played with voice-communication usage so they follow the in-call audio route.
 */
object Ringback {
    /**
     * Sample rate in Hz, shared by generation and playback; every sample count below is measured
     * against it, so 8000 samples are one second and 8 samples one millisecond.
     */
    private const val RATE = 8000
    /**
     * The only live track; stop() releases it before any new clip replaces it.
     */
    private var track: AudioTrack? = null

    enum class EndTone {
        HANGUP,
        BUSY,
        ENDED,
    }

    private enum class Mode {
        CONNECTING,
        RINGBACK,
        END,
    }

    /**
     * The tone currently playing, so a repeated start call doesn't restart a
     * tone that is already looping.
     */
    private var mode: Mode? = null

    @Synchronized
    fun startConnecting() {
        // No-op while the connecting tone is already playing.
        if (mode == Mode.CONNECTING && track != null) return
        stop() // also clears mode=null, so the tone below sets it fresh
        val toneSamples = RATE // 1 s of tone, followed by 1 s of silence
        // With 8000 tone samples, 16000 / 5 = 3200, so the envelope peaks 400 ms into the tone.
        val noteSplit = (toneSamples * 2) / 5 // envelope peak (~40%)
        // Twice the tone length; indices 8000 to 15999 are never written and stay zero, which
        // gives the second of silence inside the looped clip.
        val pcm = ShortArray(toneSamples * 2)
        for (i in 0 until toneSamples) {
            // Raised-cosine envelope: up from zero to one at the 40% point,
            // back down to zero at the end of the tone.
            val env =
                if (i < noteSplit) {
                    0.5 * (1 - cos(Math.PI * i / noteSplit))
                } else {
                    0.5 * (1 + cos(Math.PI * (i - noteSplit) / (toneSamples - noteSplit)))
                }
            // The weights 0.7 and 0.3 add up to 1, so after scaling by 2400 a sample stays within
            // ±2400 and the Short cast cannot wrap.
            val s = (sin(2 * Math.PI * 330.0 * i / RATE) * 0.7 + sin(2 * Math.PI * 495.0 * i / RATE) * 0.3)
            pcm[i] = (s * 2_400.0 * env).toInt().toShort()
        }
        track = playTrack(pcm, loop = true)
        // Because mode is set only on success, a call after a failed playTrack rebuilds the tone
        // instead of returning early.
        if (track != null) mode = Mode.CONNECTING
    }

    @Synchronized
    fun start() {
        // No-op while a ringback is already looping.
        if (mode == Mode.RINGBACK && track != null) return
        stop()
        // 1 s of tone, then 3 s of silence
        val on = RATE
        // Four seconds of buffer; only the first 8000 samples are written, and the zero remainder
        // forms the 3 s gap.
        val len = RATE * 4
        val pcm = ShortArray(len)
        for (i in 0 until on) {
            // 200-sample fades at both ends of the tone
            val env =
                minOf(
                    1.0,
                    minOf(i, on - i) / 200.0,
                )
            val s = sin(2 * Math.PI * 425.0 * i / RATE)
            // At 8 kHz the 200-sample fade lasts 25 ms; at i = 100 the envelope is 0.5, so that
            // sample peaks at 4500 rather than 9000.
            pcm[i] = (s * 9000 * env).toInt().toShort()
        }
        track = playTrack(pcm, loop = true)
        if (track != null) mode = Mode.RINGBACK
    }

    /**
     * Play a one-shot end-of-call tone, not looped. Returns the tone's
     * duration in ms, or 0 if it could not be played.
     */
    @Synchronized
    fun playEndTone(tone: EndTone): Long {
        stop() // replace any looping tone first
        val pcm: ShortArray
        val durationMs: Long
        when (tone) {
            EndTone.HANGUP -> {
                // a single 425 Hz tone, 0.3 s
                val onMs = 300
                // 8000 * 300 / 1000 = 2400 tone samples, and the 3200-sample buffer adds 800 zero
                // samples (100 ms) of tail.
                pcm = ShortArray(3_200)
                genTone(pcm, 0, RATE * onMs / 1000, 425.0, 7500.0)
                durationMs = onMs.toLong()
            }
            EndTone.BUSY -> {
                // Four 425 Hz pulses, each 0.24 s on, 0.46 s apart
                val seg = 3_680
                val on = 1_920
                pcm = ShortArray(13_760)
                for (k in 0..3) genTone(pcm, k * seg, on, 425.0, 8000.0)
                durationMs = 1_620L
            }
            EndTone.ENDED -> {
                // Two notes with a 40 ms gap: 480 Hz, then a lower, longer 340 Hz
                val gap = 320
                pcm = ShortArray(4_960)
                // The first note fills samples 0 to 1439 (180 ms) and the second runs from 1760 to
                // 4160, which is 520 ms, followed by 800 zero samples.
                genTone(pcm, 0, 1_440, 480.0, 7500.0)
                genTone(pcm, 1_440 + gap, 2_400, 340.0, 7500.0)
                durationMs = 520L
            }
        }
        // The reported duration counts to the end of the last note, not through the silent tail.
        track = playTrack(pcm, loop = false)
        if (track == null) return 0L
        mode = Mode.END
        return durationMs
    }

    /**
     * Writes len sine samples at freqHz from offset, peaking at amplitude; offset +
     * len must fit in pcm or the loop throws, and samples outside that range are untouched, so
     * several calls can share one buffer.
     */
    private fun genTone(
        pcm: ShortArray,
        offset: Int,
        len: Int,
        freqHz: Double,
        amplitude: Double,
    ) {
        for (i in 0 until len) {
            // 123 samples at 8 kHz is about 15.4 ms; a tone shorter than 246 samples never reaches
            // full amplitude.
            val env = minOf(1.0, minOf(i, len - i) / 123.0) // ~15 ms fades — no clicks
            val s = sin(2 * Math.PI * freqHz * i / RATE)
            pcm[offset + i] = (s * amplitude * env).toInt().toShort()
        }
    }

    private fun playTrack(
        pcm: ShortArray,
        loop: Boolean,
    ): AudioTrack? =
        runCatching {
            val attrs =
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val format =
                AudioFormat
                    .Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            // The buffer size is in bytes, two per 16-bit sample; in MODE_STATIC the whole clip is
            // written before play().
            AudioTrack(attrs, format, pcm.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE).also {
                try {
                    it.write(pcm, 0, pcm.size)
                    // A count of -1 repeats the clip until stop().
                    if (loop) it.setLoopPoints(0, pcm.size, -1) // loop the whole clip seamlessly
                    it.play()
                } catch (e: Exception) {
                    // A track that cannot play is released before the null result.
                    it.release(); throw e
                }
            }
        }.getOrNull()

    @Synchronized
    fun stop() {
        track?.let {
            // The two calls are wrapped separately, so release() still runs when stop() throws.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        track = null
        // Clearing mode lets the next start call rebuild its tone.
        mode = null
    }
}
