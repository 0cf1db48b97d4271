/*
 * Runs a call between two accounts through RealtimeService and CallManager. Peer plays the other
 * account, with its own WebSocketClient to StandIn.server and a WebRTC PeerConnection that answers
 * signalling frames. Peer calls in and the call is answered through CallActivity's ACTION_ANSWER,
 * then the app hangs up. Next the app calls back from the home list, Peer answers, the app mutes
 * and Peer hangs up. Peer keeps every frame it receives in frames, so the test can check what the
 * app sent. The finally block closes Peer's socket and destroys the service even when a check
 * fails.
 */
package ir.zentelin.app.call

import android.Manifest
import android.app.Notification
import android.content.Intent
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.service.RealtimeService
import ir.zentelin.app.register
import ir.zentelin.app.signIn
import ir.zentelin.app.until
import ir.zentelin.app.views
import ir.zentelin.app.ws.WebSocketClient
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class CallServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun anIncomingCallIsAnsweredThenCalledBackFromHome() {
        val me = "09120000401"; val other = "09120000402"
        signIn(app, me, "Mina")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        Api.init(app)
        // CallManager keeps the first application it saw; an earlier test in this JVM may have set it.
        CallManager.app = app
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        val peer = Peer(other)
        try {
            // Both sockets, the app's and Peer's, must be on the server before Peer sends its call
            // frame.
            until { StandIn.server.sockets.values.count { it.phone == me || it.phone == other } == 2 }
            // The other side calls: the app rings, and the notification's answer opens the call screen.
            peer.call(me)
            until { CallManager.state.phase == CallManager.Phase.INCOMING }
            val call = Robolectric.buildActivity(CallActivity::class.java,
                Intent(app, CallActivity::class.java).setAction(CallActivity.ACTION_ANSWER)).setup()
            // ACTIVE in CallManager alone is not enough: Peer's own connection must also reach
            // CONNECTED, so both ends have finished connecting.
            until { CallManager.state.phase == CallManager.Phase.ACTIVE && peer.pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
            val end = views(call.get().window.decorView).last { it.isShown && it.contentDescription == "پایان" }
            end.performClick()
            // Ending from the app must send Peer a hangup frame and also move CallManager to
            // ENDED.
            until { peer.frames.any { it.optString("type") == "hangup" } && CallManager.state.phase == CallManager.Phase.ENDED }
            call.pause().stop().destroy()
            // Home lists the answered call; calling back rings the other side.
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            until { views(home).any { it.isShown && it.contentDescription == "تماس دوباره" } }
            views(home).last { it.contentDescription == "تماس دوباره" }.performClick()
            // The call-back tap only queues an intent; the test builds CallActivity itself from
            // that same intent.
            val dial = shadowOf(app).nextStartedActivity
            assertEquals(CallActivity::class.java.name, dial.component?.className)
            val again = Robolectric.buildActivity(CallActivity::class.java, dial).setup().get().window.decorView
            // Peer has received no incoming frame before this point, because it placed the first
            // call itself, so exactly one means the call-back rang. answer() reads the app's offer
            // from that frame.
            until { peer.frames.count { it.optString("type") == "incoming" } == 1 }
            peer.answer()
            until { CallManager.state.phase == CallManager.Phase.ACTIVE }
            // The foreground notice follows the call from connecting to talking.
            until { shadowOf(service.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "در حال مکالمه" }
            views(again).last { it.isShown && it.contentDescription == "بی‌صدا" }.performClick()
            // Mute is checked in CallManager's state and also on the local audio track, which must
            // be disabled.
            until { CallManager.state.muted && CallManager.audioTrack?.enabled() == false }
            peer.hangup()
            until { CallManager.state.phase == CallManager.Phase.ENDED }
            // Peer's hangup frame says local, which is Peer's side of the call; the app must
            // record the end as remote.
            assertEquals("remote", CallManager.state.endReason)
        } finally {
            peer.socket.close(1000, "")
            service.destroy()
        }
    }

    /** The other account: its own socket to the stand-in server and a stand-in peer connection. */
    private class Peer(phone: String) : WebSocketClient.Listener, PeerConnection.Observer by Obs() {
        /**
         * Written on the socket's thread and read by the test thread, hence a copy-on-write list.
         */
        val frames = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        /**
         * Set by peer() on each call or answer. While it is null, the answer and ice handlers in
         * onText do nothing.
         */
        var pc: PeerConnection? = null
        /**
         * Empty until call() makes one from nanoTime or answer() copies the app's from the
         * incoming frame. Every ice, answer and hangup frame carries it.
         */
        var callId = ""
        val socket: WebSocketClient

        init {
            val token = register(RuntimeEnvironment.getApplication(), phone, "Other").token
            // The socket signs in with the bearer token of a freshly registered account. run() is
            // started on a new thread, so the test thread is not held.
            socket = WebSocketClient(RealtimeService.LiveTransport.wsUri(), mapOf("Authorization" to "Bearer $token"), this, 15_000)
            Thread { socket.run() }.start()
        }

        /** A peer that sends audio, as the app waits for the first packets before the call is active. */
        private fun peer(): PeerConnection {
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            // An empty ICE server list is used. This object is the observer: its onIceCandidate
            // forwards candidates, and all other callbacks go to Obs.
            val p = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)
            p.addTrack(factory.createAudioTrack("a", factory.createAudioSource(MediaConstraints())), listOf("s"))
            return p.also { pc = it }
        }

        fun call(to: String) {
            callId = "c" + System.nanoTime()
            val p = peer()
            // The offer exists only inside the create callback, so it is set as the local
            // description and sent from there.
            p.createOffer(sdp { offer ->
                p.setLocalDescription(sdp {}, offer)
                send(JSONObject().put("type", "call").put("to", to).put("callId", callId).put("sdp", offer.description))
            }, MediaConstraints())
        }

        fun answer() {
            val incoming = frames.last { it.optString("type") == "incoming" }
            callId = incoming.getString("callId")
            val p = peer()
            // The app's offer is set as the remote description before the answer is created, the
            // order WebRTC requires for an answer.
            p.setRemoteDescription(sdp {}, SessionDescription(SessionDescription.Type.OFFER, incoming.getString("sdp")))
            p.createAnswer(sdp { answer ->
                p.setLocalDescription(sdp {}, answer)
                send(JSONObject().put("type", "answer").put("callId", callId).put("sdp", answer.description))
            }, MediaConstraints())
        }

        fun hangup() = send(JSONObject().put("type", "hangup").put("callId", callId).put("reason", "local"))

        private fun send(f: JSONObject) { socket.sendText(f.toString()) }

        private fun sdp(done: (SessionDescription) -> Unit) = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = done(sdp)
            override fun onSetSuccess() {}
            // Any SDP failure throws through error() inside the WebRTC callback.
            override fun onCreateFailure(error: String) = error(error)
            override fun onSetFailure(error: String) = error(error)
        }

        /**
         * Each local candidate is sent to the app as an ice frame that carries the current callId.
         */
        override fun onIceCandidate(candidate: IceCandidate) = send(JSONObject().put("type", "ice").put("callId", callId)
            .put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))

        override fun onOpen(client: WebSocketClient) {}
        override fun onClosed(code: Int, reason: String) {}
        /**
         * Every frame is stored first. preanswer and answer can both arrive, so the remote
         * description is set only while none exists yet. ice frames add the app's candidates to
         * the connection.
         */
        override fun onText(client: WebSocketClient, text: String) {
            val f = JSONObject(text).also { frames += it }
            when (f.optString("type")) {
                "preanswer", "answer" -> if (pc?.remoteDescription == null) pc?.setRemoteDescription(sdp {}, SessionDescription(SessionDescription.Type.ANSWER, f.getString("sdp")))
                "ice" -> pc?.addIceCandidate(IceCandidate(f.optString("sdpMid"), f.optInt("sdpMLineIndex"), f.getString("candidate")))
            }
        }
    }

    /**
     * Empty observer that Peer delegates to, so Peer itself overrides only onIceCandidate.
     */
    private class Obs : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: org.webrtc.MediaStream) {}
        override fun onRemoveStream(stream: org.webrtc.MediaStream) {}
        override fun onDataChannel(dataChannel: org.webrtc.DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
