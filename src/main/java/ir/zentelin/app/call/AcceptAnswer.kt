/*
 * Runs the answer step of accepting a call. It readies audio, applies the remote offer, then
 * creates a tuned local answer, applies it and sends it over the reliable signalling path. Once
 * the answer is sent, it opens local ICE sending, flushes queued local candidates and applies
 * buffered remote ones. Then it starts the alive checks and publishes the camera.
 */
package ir.zentelin.app.call

import android.util.Log
import ir.zentelin.app.call.CallManager.adoptVideo
import ir.zentelin.app.call.CallManager.app
import ir.zentelin.app.call.CallManager.attachAudio
import ir.zentelin.app.call.CallManager.audioSender
import ir.zentelin.app.call.CallManager.audioTrack
import ir.zentelin.app.call.CallManager.canSendIce
import ir.zentelin.app.call.CallManager.createSdp
import ir.zentelin.app.call.CallManager.drainRemoteIce
import ir.zentelin.app.call.CallManager.engineAudio
import ir.zentelin.app.call.CallManager.finish
import ir.zentelin.app.call.CallManager.flushLocalIce
import ir.zentelin.app.call.CallManager.micLive
import ir.zentelin.app.call.CallManager.publishCamera
import ir.zentelin.app.call.CallManager.reliable
import ir.zentelin.app.call.CallManager.remoteSet
import ir.zentelin.app.call.CallManager.setSdp
import ir.zentelin.app.call.CallManager.startAlive
import ir.zentelin.app.call.CallManager.state
import ir.zentelin.app.call.CallManager.tuneSender
import ir.zentelin.app.call.CallManager.tuned
import org.json.JSONObject
import org.webrtc.SessionDescription

/** Applies the remote offer and sends the answer; any failure hangs up the call. */
internal class AcceptAnswer(private val offer: String, private val callId: String) : () -> Unit {
    override fun invoke() {
        try {
            engineAudio(true)
            AudioRouting.reapply(app)
            // Pick up the mic if no audio track exists yet.
            if (audioTrack == null) attachAudio(null)
            // The track follows the current mic setting, so a user who was muted stays muted when
            // answering.
            audioTrack?.setEnabled(micLive())
            setSdp(false, SessionDescription(SessionDescription.Type.OFFER, offer))
            // Marked as applied right after the offer, before drainRemoteIce runs further down.
            remoteSet = true
            adoptVideo()
            // The same tuned answer is applied locally and sent, so both sides see identical text.
            val answerSdp = tuned(createSdp(offer = false))
            setSdp(true, answerSdp)
            tuneSender(audioSender)
            // The call may have ended meanwhile; send nothing for it then.
            if (state.callId != callId) return
            reliable(
                JSONObject().put("type", "answer").put("callId", callId)
                    .put("sdp", answerSdp.description),
            )
            // Sending is enabled before the flush, so candidates reported later by onIceCandidate
            // go out directly.
            canSendIce = true
            flushLocalIce(callId)
            drainRemoteIce()
            startAlive(callId)
            publishCamera()
        } catch (e: Exception) {
            Log.e("ZentelinCall", "accept", e)
            // On failure the peer is told to hang up before the call is finished locally.
            reliable(JSONObject().put("type", "hangup").put("callId", callId))
            finish("error")
        }
    }
}
