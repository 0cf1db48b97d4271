/*
 * Logs playback-side audio track errors from the WebRTC audio device module under the ZentelinCall
 * tag, with a prefix for each kind.
 */
package ir.zentelin.app.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

class TrackErrorCallback : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackInitError(error: String) {
        Log.e("ZentelinCall", "track init: $error")
    }

    /**
     * The start error code is dropped, and only its message is logged.
     */
    override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, error: String) {
        Log.e("ZentelinCall", "track start: $error")
    }

    override fun onWebRtcAudioTrackError(error: String) {
        Log.e("ZentelinCall", "track: $error")
    }
}
