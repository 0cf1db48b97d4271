/*
 * Runs once the ICE servers are fetched. It builds the peer connection for the incoming call, with
 * control taken from the offer, then runs the answer step.
 */
package ir.zentelin.app.call

import android.util.Log
import ir.zentelin.app.call.CallManager.createPeer
import ir.zentelin.app.call.CallManager.finish
import ir.zentelin.app.call.CallManager.offerHasControl
import ir.zentelin.app.call.CallManager.state
import org.webrtc.PeerConnection

// Builds the answering peer once the ICE servers are known, then answers.
internal class AcceptCreatePeer(
    private val callId: String,
    private val offer: String,
    private val answer: () -> Unit,
) : (List<PeerConnection.IceServer>) -> Unit {
    override fun invoke(servers: List<PeerConnection.IceServer>) {
        // Servers can arrive after the call changed, and a result for a stale call is ignored.
        if (state.callId != callId) return
        try {
            createPeer(servers, callId, control = offerHasControl(offer))
            answer()
        } catch (e: Exception) {
            Log.e("ZentelinCall", "accept", e)
            // A failed peer setup ends the call with reason "error", and the answer step never
            // runs.
            finish("error")
        }
    }
}
