/*
 * Writes microphone recording errors from the WebRTC audio device module to the log under the
 * ZentelinCall tag, with a prefix for each error kind.
 */
package ir.zentelin.app.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

/** Logs audio capture errors. */
class RecordErrorCallback : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(error: String) {
        Log.e("ZentelinCall", "record init: $error")
    }

    /**
     * Only the message is logged here, and the start error code is dropped.
     */
    override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode, error: String) {
        Log.e("ZentelinCall", "record start: $error")
    }

    override fun onWebRtcAudioRecordError(error: String) {
        Log.e("ZentelinCall", "record: $error")
    }
}
