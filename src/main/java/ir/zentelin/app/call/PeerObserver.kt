/*
 * Receives peer connection events for one call and moves them onto exec, where they read and
 * update the shared call state in CallManager. Local ICE candidates are either sent at once or
 * queued in localIce until sending is enabled. On a connection change it records connState and
 * pcConnected. CONNECTED clears the reconnect timers and may start the media wait, while FAILED or
 * DISCONNECTED report a lost link. Every other callback does nothing.
 */
package ir.zentelin.app.call

import android.os.SystemClock
import ir.zentelin.app.call.CallManager.Phase
import ir.zentelin.app.call.CallManager.awaitMedia
import ir.zentelin.app.call.CallManager.canSendIce
import ir.zentelin.app.call.CallManager.connState
import ir.zentelin.app.call.CallManager.connectingAt
import ir.zentelin.app.call.CallManager.exec
import ir.zentelin.app.call.CallManager.giveUpJob
import ir.zentelin.app.call.CallManager.iceMs
import ir.zentelin.app.call.CallManager.ipv6
import ir.zentelin.app.call.CallManager.localIce
import ir.zentelin.app.call.CallManager.mediaJob
import ir.zentelin.app.call.CallManager.onLinkLost
import ir.zentelin.app.call.CallManager.pcConnected
import ir.zentelin.app.call.CallManager.reconnectJob
import ir.zentelin.app.call.CallManager.sendIce
import ir.zentelin.app.call.CallManager.set
import ir.zentelin.app.call.CallManager.state
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

// Events are handled on `exec`, and only while [callId] is still the current call.
class PeerObserver(private val callId: String) : PeerConnection.Observer {
    override fun onSignalingChange(s: PeerConnection.SignalingState) {}

    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}

    override fun onIceConnectionReceivingChange(r: Boolean) {}

    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}

    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}

    override fun onAddStream(s: MediaStream) {}

    override fun onRemoveStream(s: MediaStream) {}

    override fun onRenegotiationNeeded() {}

    override fun onDataChannel(d: DataChannel) {}

    override fun onIceCandidate(c: IceCandidate) {
        exec.execute {
            // Candidates for an ended or replaced call are dropped.
            if (state.callId != callId) return@execute
            // Field 4 of the candidate line is its address; a global IPv6 one marks the call as IPv6.
            val addr = c.sdp.split(' ').getOrNull(4).orEmpty()
            // IPv4 addresses have no colon, and the link-local, unique-local and loopback prefixes
            // are excluded. This line only ever sets ipv6 to true.
            if (":" in addr && !Regex("^(fe80|fc|fd|::1)", RegexOption.IGNORE_CASE).containsMatchIn(addr)) ipv6 = true
            val ice =
                JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp)
            if (canSendIce) sendIce(callId, ice) else localIce.add(ice)
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        exec.execute {
            // The state is read once, so the checks below use one snapshot even after set()
            // replaces it.
            val s = state
            if (s.callId != callId) return@execute
            connState = newState
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    pcConnected = true
                    // The link is back; drop the pending reconnect and give-up timers.
                    reconnectJob?.cancel(false)
                    reconnectJob = null
                    giveUpJob?.cancel(false)
                    giveUpJob = null
                    if (s.reconnecting) set(s.copy(reconnecting = false))
                    // Start waiting for media only while still connecting and not already waiting.
                    if (s.phase == Phase.CONNECTING && mediaJob == null) {
                        // iceMs is the elapsed-realtime gap since connectingAt. For example, it is
                        // 1200 if connecting began 1.2 s earlier.
                        iceMs = SystemClock.elapsedRealtime() - connectingAt
                        awaitMedia(callId, SystemClock.elapsedRealtime())
                    }
                }
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.DISCONNECTED,
                -> {
                    pcConnected = false
                    // Only a call being set up or live reacts to a lost link.
                    if (s.phase != Phase.CONNECTING && s.phase != Phase.ACTIVE) return@execute
                    // The flag tells onLinkLost whether the state was FAILED rather than
                    // DISCONNECTED.
                    onLinkLost(callId, newState == PeerConnection.PeerConnectionState.FAILED)
                }
                else -> {}
            }
        }
    }
}
