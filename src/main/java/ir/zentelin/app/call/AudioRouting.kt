/*
 * Puts the call's sound where the state wants it: speaker, a Bluetooth headset, or the earpiece
 * (a wired headset when one is in). Telecom is told the same route.
 */
package ir.zentelin.app.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

object AudioRouting {

    /** True while a Bluetooth headset is among the outputs. */
    @Volatile var bluetooth = false
        private set

    /** Applies the current call's route; outside a call the normal mode comes back. */
    fun reapply(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val state = CallManager.state
        val headset = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        if (headset != bluetooth) {
            bluetooth = headset
            SyncBluetoothState()
        }
        if (!state.inCall) {
            am.mode = AudioManager.MODE_NORMAL
            return
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = state.speaker
        TelecomBridge.setAudioRoute(state.speaker, bluetooth && !state.speaker)
    }
}
