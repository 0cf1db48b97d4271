/*
 * Runs with the fetched ICE servers for one ringing call. It leaves CallManager holding a peer
 * and, if an offer is pending, a set local answer whose sender and SDP are cached. Because it
 * reads and writes shared CallManager fields, callId and phase are checked on entry and again
 * before signalling.
 */
package ir.zentelin.app.call

import android.util.Log
import org.json.JSONObject
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

/**
 * Prewarm while an incoming call is still ringing: builds the PeerConnection
 * and, once the offer is known, applies it, creates and sets the answer and
 * sends it as a "preanswer" signal. The microphone path stays off while ringing.
 */
internal class PrewarmAnswerer(private val callId: String) : (List<PeerConnection.IceServer>) -> Unit {
    override fun invoke(ice: List<PeerConnection.IceServer>) {
        // Skips when the call changed, is no longer INCOMING, or a peer already exists, so running
        // it twice does not build a second peer.
        if (CallManager.state.callId != callId || CallManager.state.phase != CallManager.Phase.INCOMING || CallManager.pc != null) return
        val offer = CallManager.pendingOffer
        try {
            if (offer == null) {
                // Offer hasn't arrived yet. Pre-warm only the PC for
                // faster later setup; skip answer (no remote SDP to answer).
                CallManager.createPeer(ice, callId, control = false)
                // Never transmit while ringing.
                CallManager.engineAudio(false)
                CallManager.audioTrack?.setEnabled(false)
                return
            }
            // Here control comes from the offer through offerHasControl, while the no-offer path
            // above fixes it to false.
            CallManager.createPeer(ice, callId, false, control = CallManager.offerHasControl(offer))
            CallManager.engineAudio(false)
            // Apply remote offer.
            CallManager.setSdp(false, SessionDescription(SessionDescription.Type.OFFER, offer))
            // Remote description is set, so remote ICE candidates can be applied.
            CallManager.remoteSet = true
            // A missing audio transceiver or a refused direction throws, and the catch below
            // handles it.
            val transceivers = CallManager.pc!!.transceivers
            val audioTx: RtpTransceiver = transceivers.firstOrNull {
                it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            } ?: error("no audio transceiver")
            check(audioTx.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)) { "direction" }
            CallManager.adoptVideo(transceivers)
            CallManager.setRemotePlayback(false)
            // Create and apply the answer and keep it for the pre-answer signal.
            val prewarmSdp = CallManager.tuned(CallManager.createSdp(false))
            CallManager.setSdp(true, prewarmSdp)
            // preAnswered also decides in the catch whether the peer is kept or released.
            CallManager.preSender = audioTx.sender
            CallManager.preAnswered = true
            CallManager.preAnswerSdp = prewarmSdp.description
            // Send "preanswer" only if we're still on the same ringing call.
            if (CallManager.state.callId == callId && CallManager.state.phase == CallManager.Phase.INCOMING) {
                val preAnswer = JSONObject().put("type","preanswer")
                    .put("callId", callId).put("sdp", prewarmSdp.description)
                // Local ICE stays held until PrewarmIceFlush runs as this callback; it flushes
                // only for this call and only once.
                CallManager.reliable(preAnswer) { PrewarmIceFlush(callId)() }
                // Runs only after remoteSet is true and the local answer is set.
                CallManager.drainRemoteIce()
            }
        } catch (e: Exception) {
            Log.w("ZentelinCall", "prewarm", e)
            if (CallManager.preAnswered) { /* already pre-answered: keep the peer */ }
            else {
                // Prewarm failed: release the peer but keep the pending offer.
                val savedOffer = CallManager.pendingOffer
                // releasePeer may clear pendingOffer, so the offer is saved first and put back for
                // a later answer.
                CallManager.releasePeer(); CallManager.pendingOffer = savedOffer
            }
        }
    }
}
