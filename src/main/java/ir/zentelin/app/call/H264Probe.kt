/*
 * Asks the hardware encoder factory for its codecs, using the shared EGL context from CallVideo.
 */
package ir.zentelin.app.call

import org.webrtc.HardwareVideoEncoderFactory

/** True when the hardware encoder factory offers H.264 but not VP8; false on any error. */
internal object H264Probe : () -> Boolean {
    override fun invoke(): Boolean =
        runCatching {
            CallVideo.egl().eglBaseContext
                .let { HardwareVideoEncoderFactory(it, true, false) }.supportedCodecs.map { it.name.uppercase() }
                .let { "H264" in it && "VP8" !in it }
        }.getOrDefault(false)
}
