/*
 * Runs with the fetched ICE servers for an outgoing call. It builds a controlling peer with audio
 * live, creates and sets the tuned offer, then sends it as a "call" message. Any exception ends
 * the call through finish("error").
 */
package ir.zentelin.app.call

import android.util.Log
import ir.zentelin.app.data.Account
import org.json.JSONObject
import org.webrtc.PeerConnection

internal class StartPeerCallback(
    private val callId: String,
    private val peer: String,
    private val account: Account
) : (List<PeerConnection.IceServer>) -> Unit {
    override fun invoke(ice: List<PeerConnection.IceServer>) {
        // The servers may arrive after the call changed, and then nothing is built.
        if (CallManager.state.callId != callId) return
        try {
            CallManager.createPeer(ice, callId, limited = CallManager.limits != null, control = true)
            // Call live: enable mic and playout, then re-apply the audio route.
            CallManager.engineAudio(true); AudioRouting.reapply(CallManager.app)
            val offer = CallManager.tuned(CallManager.createSdp(true))
            CallManager.setSdp(true, offer)
            // Sender tuning and video cap.
            CallManager.tuneSender(CallManager.audioSender)
            CallManager.applyVideoCap()
            if (CallManager.state.callId != callId) return // call ended meanwhile
            val msg = JSONObject().put("type","call").put("to",peer).put("callId",callId)
                .put("sdp", offer.description)
            // The video key is added only when true and is never sent as false.
            if (CallManager.state.video) msg.put("video", true)
            CallManager.sendCall(account.phone, msg, callId)
        } catch (e: Exception) { Log.e("ZentelinCall", "start", e); CallManager.finish("error") }
    }
}
