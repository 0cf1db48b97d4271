/*
 * The call engine: one call at a time, its state as an immutable CallUi pushed to listeners, the
 * peer connection and its audio and video, and the signalling frames that ride the account's
 * socket (RealtimeService). All engine work runs on the single-thread `exec`; the call/ helper
 * classes are the steps it hands there.
 *
 * Frames sent: call {to, callId, sdp, video}, preanswer and answer {callId, sdp}, ice {callId,
 * sdpMid, sdpMLineIndex, candidate}, hangup {callId, reason}. Frames received: incoming {callId,
 * from, name, sdp, video}, ringing, preanswer, answer, ice, hangup {reason}, unavailable, missed,
 * ack, media, sync and sdp, each with its callId.
 */
package ir.zentelin.app.call

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.CallRecord
import ir.zentelin.app.data.CallStatus
import ir.zentelin.app.data.IceConfig
import ir.zentelin.app.data.Store
import ir.zentelin.app.data.VideoLimits
import ir.zentelin.app.service.RealtimeService
import java.nio.ByteBuffer
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

object CallManager {

    enum class Phase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }

    /** What the call screen, the notifications and Telecom show of the current call. */
    data class CallUi(
        val phase: Phase = Phase.IDLE,
        val callId: String? = null,
        /** The phone of the own account the call runs on. */
        val account: String? = null,
        val peer: String = "",
        val peerName: String? = null,
        val incoming: Boolean = false,
        val video: Boolean = false,
        val videoCapable: Boolean = false,
        val ringing: Boolean = false,
        val muted: Boolean = false,
        val speaker: Boolean = false,
        val bluetooth: Boolean = false,
        val camera: Boolean = false,
        val isFrontCam: Boolean = true,
        val screen: Boolean = false,
        val held: Boolean = false,
        val videoHold: Boolean = false,
        val peerHold: Boolean = false,
        val peerMuted: Boolean = false,
        val peerCamera: Boolean = false,
        val peerScreen: Boolean = false,
        val peerScreenLegacy: Boolean = false,
        val reconnecting: Boolean = false,
        /** Link quality bars, 1..4; 0 while unknown. */
        val quality: Int = 0,
        /** elapsedRealtime when the call became active. */
        val startedAt: Long = 0L,
        val talkSec: Long = 0L,
        val endReason: String? = null,
        val ratePrompt: Boolean = false,
    ) {
        /** Dialling, connecting or talking. */
        val inCall: Boolean get() = phase == Phase.OUTGOING || phase == Phase.CONNECTING || phase == Phase.ACTIVE
        /** Any call that is not over, ringing included. */
        val busy: Boolean get() = inCall || phase == Phase.INCOMING
    }

    private const val TAG = "ZentelinCall"

    lateinit var app: Context
    val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "zentelin-call") }
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(CallUi) -> Unit>()

    @Volatile var state = CallUi()
        private set
    var videoAllowed = true

    // ---- the peer and its pieces, touched on exec ----
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    var pc: PeerConnection? = null
    var audioTrack: AudioTrack? = null
    var audioSender: RtpSender? = null
    private var camTx: RtpTransceiver? = null
    private var screenTx: RtpTransceiver? = null
    private var ctl: DataChannel? = null
    var canSendIce = false
    var remoteSet = false
    val localIce = mutableListOf<JSONObject>()
    private val remoteIce = mutableListOf<JSONObject>()
    var pendingOffer: String? = null
    var preAnswered = false
    var preAnswerSdp: String? = null
    var preSender: RtpSender? = null
    var limits: VideoLimits? = VideoLimits(1800, 900)
    var dscp = false
    /** Fetched ICE configs by account phone, with the time they came. */
    val iceCache = HashMap<String, Pair<Long, IceConfig>>()
    var connState: PeerConnection.PeerConnectionState? = null
    var pcConnected = false
    var connectingAt = 0L
    var iceMs = 0L
    var ipv6 = false
    var giveUpJob: ScheduledFuture<*>? = null
    var reconnectJob: ScheduledFuture<*>? = null
    var mediaJob: ScheduledFuture<*>? = null
    private var ringJob: ScheduledFuture<*>? = null
    private var aliveJob: ScheduledFuture<*>? = null
    @Volatile var projecting = false
    private var visible = false

    fun init(context: Context) {
        if (::app.isInitialized) return
        app = context.applicationContext
    }

    fun listen(f: (CallUi) -> Unit) { listeners.add(f) }

    fun unlisten(f: (CallUi) -> Unit) { listeners.remove(f) }

    /** Replaces the state and tells the screen, Telecom and the foreground service. */
    fun set(next: CallUi) {
        val before = state
        state = next
        main.post {
            listeners.forEach { it(next) }
            TelecomBridge.sync(app, before, next)
            if (before.phase != next.phase || before.muted != next.muted || before.camera != next.camera) {
                RealtimeService.callChanged(app)
            }
        }
    }

    private fun account(phone: String?): Account? =
        Store.account(app, phone) ?: Store.accounts(app).firstOrNull()

    private fun granted(permission: String) =
        app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // ---- placing, ringing, answering ----

    /** Places a call from the first signed-in account; the offer goes out once ICE servers are in. */
    fun start(phone: String, name: String?, video: Boolean) = exec.execute {
        if (state.busy) return@execute
        val account = account(null) ?: run {
            set(CallUi(Phase.ENDED, peer = phone, peerName = name, endReason = "no_connection")); return@execute
        }
        val callId = UUID.randomUUID().toString()
        resetCall()
        set(
            CallUi(
                Phase.OUTGOING, callId, account.phone, phone, name, video = video, videoCapable = video,
                muted = !micPermitted(), speaker = video, camera = video && videoAllowed && granted(Manifest.permission.CAMERA),
            ),
        )
        TelecomBridge.outgoing(app, state)
        Ringback.startConnecting()
        fetchIce(account, StartPeerCallback(callId, phone, account))
        // Nobody picked up in a minute.
        ringJob = exec.schedule({ if (state.callId == callId && state.phase == Phase.OUTGOING) hangupNow("no_answer") }, 60, TimeUnit.SECONDS)
    }

    /** Sends the call frame; a refused send ends the call as offline. */
    fun sendCall(phone: String, msg: JSONObject, callId: String) {
        if (!RealtimeService.signal(app, phone, msg)) {
            // The service may just be starting: one more try after a second.
            exec.schedule({
                if (state.callId == callId && !RealtimeService.signal(app, phone, msg)) finish("no_connection")
            }, 1500, TimeUnit.MILLISECONDS)
        }
    }

    /** Sends a frame on the call's account; [then] runs once it went out. Retries while the socket is down. */
    fun reliable(msg: JSONObject, then: (() -> Unit)? = null) {
        val phone = state.account ?: return
        fun attempt(left: Int) {
            if (RealtimeService.signal(app, phone, msg)) { then?.invoke(); return }
            if (left > 0) exec.schedule({ attempt(left - 1) }, 1, TimeUnit.SECONDS)
        }
        attempt(10)
    }

    fun accept() = exec.execute {
        val s = state
        if (s.phase != Phase.INCOMING) return@execute
        val callId = s.callId ?: return@execute
        Ringer.stop()
        CallNotifier.cancelIncoming(app)
        connectingAt = SystemClock.elapsedRealtime()
        set(s.copy(phase = Phase.CONNECTING, ringing = false, muted = !micPermitted()))
        if (preAnswered && pc != null) {
            // The answer was applied while ringing: switch the sound on and confirm it.
            engineAudio(true)
            setRemotePlayback(true)
            AudioRouting.reapply(app)
            if (audioTrack == null) attachAudio(preSender)
            audioTrack?.setEnabled(micLive())
            reliable(JSONObject().put("type", "answer").put("callId", callId).put("sdp", preAnswerSdp))
            AcceptFlushIce(callId)()
            startAlive(callId)
            publishCamera()
            // The link may have come up while ringing.
            if (pcConnected) awaitMedia(callId, SystemClock.elapsedRealtime())
            return@execute
        }
        val offer = pendingOffer ?: return@execute finish("error")
        releasePeer()
        pendingOffer = offer
        fetchIce(account(s.account) ?: return@execute finish("error"), AcceptCreatePeer(callId, offer, AcceptAnswer(offer, callId)))
    }

    fun decline() = exec.execute {
        val s = state
        if (s.phase != Phase.INCOMING) return@execute
        reliable(JSONObject().put("type", "hangup").put("callId", s.callId).put("reason", "declined"))
        finish("declined")
    }

    fun hangup() = exec.execute {
        if (!state.busy) return@execute
        if (state.phase == Phase.INCOMING) {
            reliable(JSONObject().put("type", "hangup").put("callId", state.callId).put("reason", "declined"))
            finish("declined")
        } else {
            hangupNow("local")
        }
    }

    private fun hangupNow(reason: String) {
        reliable(JSONObject().put("type", "hangup").put("callId", state.callId).put("reason", reason))
        finish(reason)
    }

    // ---- the signalling frames ----

    fun onSignal(account: Account, frame: JSONObject) = exec.execute {
        val type = frame.optString("type")
        val callId = frame.optString("callId")
        val s = state
        if (type == "incoming") return@execute incoming(account, frame)
        if (callId != s.callId) return@execute
        when (type) {
            "ringing" -> if (s.phase == Phase.OUTGOING) { set(s.copy(ringing = true)); Ringback.start() }
            "preanswer" -> if (!remoteSet) remoteAnswer(frame.optString("sdp"))
            "answer" -> if (s.phase == Phase.OUTGOING) {
                if (!remoteSet) remoteAnswer(frame.optString("sdp"))
                Ringback.stop()
                ringJob?.cancel(false)
                connectingAt = SystemClock.elapsedRealtime()
                set(state.copy(phase = Phase.CONNECTING, ringing = false))
                startAlive(callId)
                publishCamera()
                // The link may have come up on the pre-answer already.
                if (pcConnected) awaitMedia(callId, SystemClock.elapsedRealtime())
            }
            "ice" -> {
                remoteIce.add(frame)
                if (remoteSet) drainRemoteIce()
            }
            "sdp" -> if (s.phase == Phase.INCOMING && pendingOffer == null) {
                pendingOffer = frame.optString("sdp")
                fetchIce(account, PrewarmAnswerer(callId))
            }
            "hangup" -> finish(
                if (s.phase == Phase.INCOMING) "missed"
                else frame.optString("reason").takeIf { it == "declined" || it == "busy" } ?: "remote",
            )
            "missed" -> finish(if (s.incoming) "missed" else "no_answer")
            "unavailable" -> finish(frame.optString("reason").ifEmpty { "offline" })
            "media" -> onCtl(callId, frame.optString("state"))
        }
    }

    private fun incoming(account: Account, frame: JSONObject) {
        val callId = frame.optString("callId")
        val from = frame.optString("from")
        if (state.busy) {
            // One call at a time: the new caller hears busy.
            RealtimeService.signal(app, account.phone, JSONObject().put("type", "hangup").put("callId", callId).put("reason", "busy"))
            return
        }
        resetCall()
        pendingOffer = frame.optString("sdp").ifEmpty { null }
        val video = frame.optBoolean("video")
        set(
            CallUi(
                Phase.INCOMING, callId, account.phone, from, frame.optString("name").ifEmpty { null },
                incoming = true, video = video, videoCapable = video || pendingOffer?.contains("m=video") == true,
                ringing = true, muted = !micPermitted(),
            ),
        )
        Ringer.start(app)
        TelecomBridge.incoming(app, state)
        if (!visible) runCatching { CallNotifier.incoming(app, state) }
        // Builds and pre-answers the peer while ringing, so answering is quick.
        fetchIce(account, PrewarmAnswerer(callId))
        ringJob = exec.schedule({ if (state.callId == callId && state.phase == Phase.INCOMING) finish("missed") }, 60, TimeUnit.SECONDS)
    }

    private fun remoteAnswer(sdp: String) {
        try {
            setSdp(false, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            remoteSet = true
            adoptVideo()
            drainRemoteIce()
        } catch (e: Exception) {
            Log.e(TAG, "answer", e)
            hangupNow("error")
        }
    }

    // ---- ICE ----

    /** Fetches the account's ICE servers off exec (a cached answer under 10 minutes is used as is). */
    private fun fetchIce(account: Account, then: (List<PeerConnection.IceServer>) -> Unit) {
        val cached = iceCache[account.phone]
        if (cached != null && System.currentTimeMillis() - cached.first < 600_000L) {
            then(convert(cached.second)); return
        }
        val handler = IceResultHandler(account, then, cached)
        Thread { handler(runCatching { IceFetch(account)() }) }.start()
    }

    fun convert(config: IceConfig): List<PeerConnection.IceServer> = config.servers.map {
        PeerConnection.IceServer.builder(it.urls).setUsername(it.username.orEmpty()).setPassword(it.credential.orEmpty()).createIceServer()
    }

    fun sendIce(callId: String, ice: JSONObject) {
        reliable(JSONObject(ice.toString()).put("type", "ice").put("callId", callId))
    }

    fun flushLocalIce(callId: String) {
        val queued = localIce.toList()
        localIce.clear()
        queued.forEach { sendIce(callId, it) }
    }

    /** Applies the remote candidates that came before the remote description. */
    fun drainRemoteIce() {
        val p = pc ?: return
        val queued = remoteIce.toList()
        remoteIce.clear()
        queued.forEach {
            p.addIceCandidate(IceCandidate(it.optString("sdpMid"), it.optInt("sdpMLineIndex"), it.optString("candidate")))
        }
    }

    // ---- the peer ----

    private fun factory(): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        val module = JavaAudioDeviceModule.builder(app)
            .setAudioTrackErrorCallback(TrackErrorCallback())
            .setAudioRecordErrorCallback(RecordErrorCallback())
            .createAudioDeviceModule()
        adm = module
        PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options()).setAudioDeviceModule(module)
            .createPeerConnectionFactory().also { factory = it }
    }

    /** Builds the call's peer: the mic track or an audio slot, a video slot, and the control channel. */
    fun createPeer(servers: List<PeerConnection.IceServer>, callId: String, limited: Boolean = false, control: Boolean) {
        releasePeer()
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            enableDscp = dscp
        }
        val peer = factory().createPeerConnection(config, PeerObserver(callId)) ?: error("no peer connection")
        pc = peer
        if (granted(Manifest.permission.RECORD_AUDIO)) attachAudio(null)
        else audioSender = peer.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
        ).sender
        if (videoAllowed && (state.video || state.videoCapable || limited)) {
            camTx = peer.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
            )
        }
        if (control) {
            ctl = peer.createDataChannel("ctl", DataChannel.Init().apply { negotiated = true; id = 0 })
                .also { it.registerObserver(CtlChannelObserver(callId)) }
        }
    }

    /** Adds the mic track to [sender], or to the peer when there is none. */
    fun attachAudio(sender: RtpSender?) {
        val f = factory()
        val track = audioTrack ?: f.createAudioTrack("zentelin-audio", f.createAudioSource(MediaConstraints())).also { audioTrack = it }
        if (sender != null) { sender.setTrack(track, false); audioSender = sender }
        else audioSender = pc?.addTrack(track, listOf("zentelin"))
    }

    fun offerHasControl(offer: String) = "m=application" in offer

    /** Creates the offer or answer and waits for it on this thread. */
    fun createSdp(offer: Boolean): SessionDescription {
        val p = pc ?: error("no peer")
        val latch = CountDownLatch(1)
        val result = Ref.ObjectRef<SessionDescription?>()
        val failure = Ref.ObjectRef<String?>()
        val observer = SdpCollector(result, latch, failure)
        if (offer) p.createOffer(observer, MediaConstraints()) else p.createAnswer(observer, MediaConstraints())
        check(latch.await(5, TimeUnit.SECONDS)) { "sdp timeout" }
        return result.element ?: error(failure.element ?: "sdp failed")
    }

    /** Sets the local or the remote description and waits for it. */
    fun setSdp(local: Boolean, sdp: SessionDescription) {
        val p = pc ?: error("no peer")
        val latch = CountDownLatch(1)
        val failure = Ref.ObjectRef<String>()
        val observer = SetSdpObserver(latch, failure)
        if (local) p.setLocalDescription(observer, sdp) else p.setRemoteDescription(observer, sdp)
        check(latch.await(5, TimeUnit.SECONDS)) { "sdp timeout" }
        failure.element?.let { error(it) }
    }

    /** Opus with in-band FEC and DTX, mono, at most 32 kb/s. */
    fun tuned(sdp: SessionDescription): SessionDescription {
        val pt = Regex("a=rtpmap:(\\d+) opus/").find(sdp.description)?.groupValues?.get(1) ?: return sdp
        val text = sdp.description.split("\r\n").joinToString("\r\n") { line ->
            if (!line.startsWith("a=fmtp:$pt ")) return@joinToString line
            val params = LinkedHashMap<String, String>()
            line.substringAfter(' ').split(';').filter { '=' in it }.forEach { params[it.substringBefore('=').trim()] = it.substringAfter('=') }
            params["useinbandfec"] = "1"; params["usedtx"] = "1"; params["stereo"] = "0"; params["maxaveragebitrate"] = "32000"
            "a=fmtp:$pt " + params.entries.joinToString(";", transform = TuneOpusEntryFormatter)
        }.trimEnd() + "\r\n"
        return SessionDescription(sdp.type, text)
    }

    /** Audio goes first on a busy link. */
    fun tuneSender(sender: RtpSender?) {
        sender ?: return
        val params = sender.parameters
        params.encodings.forEach { it.networkPriority = 3; it.bitratePriority = 4.0 }
        sender.setParameters(params)
    }

    /** Caps the camera's bitrate at the server's limit. */
    fun applyVideoCap() {
        val sender = camTx?.sender ?: return
        val cap = limits ?: return
        val params = sender.parameters
        params.encodings.forEach { it.maxBitrateBps = cap.maxKbps * 1000 }
        sender.setParameters(params)
    }

    /** Takes the negotiated video transceivers: the first is the camera's, the second the screen's. */
    fun adoptVideo(transceivers: List<RtpTransceiver> = pc?.transceivers.orEmpty()) {
        val video = transceivers.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        video.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) }
        camTx = video.getOrNull(0) ?: camTx
        screenTx = video.getOrNull(1) ?: screenTx
        // The peer's camera and screen reach the screen through CallVideo's proxies.
        (camTx?.receiver?.track() as? VideoTrack)?.addSink(CallVideo.remote)
        (screenTx?.receiver?.track() as? VideoTrack)?.addSink(CallVideo.remoteScreen)
        if (video.isNotEmpty() && !state.videoCapable) set(state.copy(videoCapable = true))
    }

    /** Mic and playout on or off in the audio engine. */
    fun engineAudio(on: Boolean) {
        adm?.setMicrophoneMute(!on || !micLive())
        setRemotePlayback(on)
        pc?.setAudioRecording(on)
    }

    fun setRemotePlayback(on: Boolean) {
        adm?.setSpeakerMute(!on)
        pc?.setAudioPlayout(on)
    }

    fun micLive(): Boolean = !state.muted && granted(Manifest.permission.RECORD_AUDIO)

    private fun micPermitted() = granted(Manifest.permission.RECORD_AUDIO)

    /** Sends the camera when it is on. */
    fun publishCamera() {
        val tx = camTx ?: return
        if (!state.camera) return
        if (CallVideo.start(app, factory())) tx.sender.setTrack(CallVideo.track, false)
        applyVideoCap()
        sendCtl()
    }

    // ---- the live call ----

    /** Every 2 s: the link quality bars, and the control state to the peer. */
    fun startAlive(callId: String) {
        aliveJob?.cancel(false)
        aliveJob = exec.scheduleWithFixedDelay({
            if (state.callId != callId) return@scheduleWithFixedDelay
            sendCtl()
            val p = pc ?: return@scheduleWithFixedDelay
            if (state.phase != Phase.ACTIVE) return@scheduleWithFixedDelay
            val q = CallStats.sample(p)?.let {
                val mos = CallStats.mos(it.rttMs, it.jitterMs, it.remoteLossPct)
                when { mos >= 4.0 -> 4; mos >= 3.5 -> 3; mos >= 3.0 -> 2; else -> 1 }
            } ?: 0
            if (q != state.quality) set(state.copy(quality = q))
        }, 2, 2, TimeUnit.SECONDS)
    }

    /** The caller rings on: nothing but the ringing frame to wait for. */
    fun startStatus(callId: String) {
        if (state.callId == callId && state.phase == Phase.OUTGOING) Ringback.startConnecting()
    }

    /** Waits for the first audio from the peer, for at most 4 s, then the call is active. */
    fun awaitMedia(callId: String, since: Long) {
        mediaJob?.cancel(false)
        mediaJob = exec.scheduleWithFixedDelay({
            val p = pc
            if (state.callId != callId || p == null) { mediaJob?.cancel(false); mediaJob = null; return@scheduleWithFixedDelay }
            if (CallStats.packetsReceived(p) > 0 || SystemClock.elapsedRealtime() - since > 4000) {
                mediaJob?.cancel(false)
                mediaJob = null
                if (state.phase == Phase.CONNECTING) {
                    Ringback.stop()
                    Haptics.connected(app)
                    set(state.copy(phase = Phase.ACTIVE, startedAt = SystemClock.elapsedRealtime()))
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS)
    }

    /** A lost link: wait 10 s for it to come back (20 s after a failure), then end the call. */
    fun onLinkLost(callId: String, failed: Boolean) {
        set(state.copy(reconnecting = true))
        if (failed) pc?.restartIce()
        giveUpJob?.cancel(false)
        giveUpJob = exec.schedule({
            if (state.callId == callId && !pcConnected) hangupNow("disconnected")
        }, if (failed) 20 else 10, TimeUnit.SECONDS)
    }

    /** The control state, on the data channel. */
    private fun sendCtl() {
        val d = ctl ?: return
        if (d.state() != DataChannel.State.OPEN) return
        val s = state
        val msg = JSONObject().put("muted", s.muted).put("camera", s.camera).put("screen", s.screen).put("hold", s.held)
        d.send(DataChannel.Buffer(ByteBuffer.wrap(msg.toString().toByteArray()), false))
    }

    /** A control message from the peer. */
    fun onCtl(callId: String, msg: String) {
        if (state.callId != callId) return
        val o = runCatching { JSONObject(msg) }.getOrNull() ?: return
        val s = state
        val next = s.copy(
            peerMuted = o.optBoolean("muted", s.peerMuted),
            peerCamera = o.optBoolean("camera", s.peerCamera),
            peerScreen = o.optBoolean("screen", s.peerScreen),
            peerHold = o.optBoolean("hold", s.peerHold),
        )
        if (next != s) set(next)
    }

    // ---- the controls ----

    fun toggleMute() = exec.execute {
        if (!state.busy) return@execute
        set(state.copy(muted = !state.muted))
        audioTrack?.setEnabled(micLive() && state.phase != Phase.INCOMING)
        adm?.setMicrophoneMute(!micLive())
        sendCtl()
    }

    /** The mic permission came after the call started: unmute. */
    fun micGranted() = exec.execute {
        if (!state.busy) return@execute
        set(state.copy(muted = false))
        if (pc != null && audioTrack == null) attachAudio(audioSender)
        audioTrack?.setEnabled(state.phase != Phase.INCOMING)
        adm?.setMicrophoneMute(state.phase == Phase.INCOMING)
        sendCtl()
    }

    fun toggleSpeaker() = exec.execute {
        if (!state.busy) return@execute
        set(state.copy(speaker = !state.speaker))
        AudioRouting.reapply(app)
    }

    fun toggleCamera() = exec.execute {
        if (!state.inCall || !videoAllowed) return@execute
        val on = !state.camera
        set(state.copy(camera = on, video = state.video || on))
        if (on) publishCamera() else {
            camTx?.sender?.setTrack(null, false)
            CallVideo.stop()
            sendCtl()
        }
    }

    fun switchCamera() {
        if (state.camera) CallVideo.switchCamera(SwitchCameraListener)
    }

    /** Screen capture is about to be asked for: the service claims the projection type first. */
    fun beginScreen(): Boolean {
        if (!state.inCall || screenTx == null && camTx == null) return false
        projecting = true
        return RealtimeService.projection() || true
    }

    fun startScreen(data: Intent, failed: () -> Unit) = exec.execute {
        val tx = screenTx ?: camTx
        if (tx == null || !CallVideo.startScreen(app, factory(), data, StartScreenStopped)) {
            projecting = false
            main.post(failed)
            return@execute
        }
        tx.sender.setTrack(CallVideo.screenTrack, false)
        set(state.copy(screen = true))
        sendCtl()
    }

    fun stopScreen() = exec.execute { endScreen(true) }

    /** Ends sharing; [restore] puts the camera back on the slot the screen borrowed. */
    fun endScreen(restore: Boolean) {
        if (!state.screen && !projecting) return
        projecting = false
        CallVideo.stopScreen()
        val tx = screenTx ?: camTx
        tx?.sender?.setTrack(if (restore && tx === camTx && state.camera) CallVideo.track else null, false)
        set(state.copy(screen = false))
        sendCtl()
    }

    fun hold(on: Boolean) = exec.execute {
        if (!state.inCall) return@execute
        set(state.copy(held = on))
        audioTrack?.setEnabled(!on && micLive())
        setRemotePlayback(!on)
        sendCtl()
    }

    /** Opens the audio engine ahead of the first call. */
    fun warmUp() = exec.execute {
        if (!::app.isInitialized) return@execute
        runCatching { factory() }
        Store.accounts(app).firstOrNull()?.let { fetchIce(it, WarmUpIgnoreIce) }
    }

    fun visible(shown: Boolean) { visible = shown }

    /** Quiet ringing, the call still rings on. */
    fun silence() { Ringer.stop() }

    /** The end screen's stars; the screen then closes. */
    fun rate(stars: Int) = exec.execute {
        Log.i(TAG, "rated $stars")
        dismiss()
    }

    fun dismiss() = exec.execute {
        if (state.phase == Phase.ENDED) set(CallUi())
    }

    // ---- ending ----

    fun releasePeer() {
        ctl?.unregisterObserver(); ctl?.dispose(); ctl = null
        pc?.dispose(); pc = null
        audioSender = null; camTx = null; screenTx = null
        preAnswered = false; preAnswerSdp = null; preSender = null
        pendingOffer = null
        canSendIce = false; remoteSet = false; pcConnected = false; connState = null
        localIce.clear()
    }

    private fun resetCall() {
        releasePeer()
        remoteIce.clear()
        listOf(ringJob, aliveJob, mediaJob, giveUpJob, reconnectJob).forEach { it?.cancel(false) }
        ringJob = null; aliveJob = null; mediaJob = null; giveUpJob = null; reconnectJob = null
        ipv6 = false; iceMs = 0L
    }

    /** Ends the call: stops sound, video and peer, writes the call log, shows the end. */
    @SuppressLint("MissingPermission")
    fun finish(reason: String) {
        val s = state
        if (!s.busy) return
        Ringer.stop()
        Ringback.stop()
        CallNotifier.cancelIncoming(app)
        if (s.screen || projecting) endScreen(false)
        CallVideo.stop()
        audioTrack?.dispose(); audioTrack = null
        resetCall()
        val talked = s.phase == Phase.ACTIVE
        val talkSec = if (talked) (SystemClock.elapsedRealtime() - s.startedAt) / 1000 else 0L
        val status = when {
            talked -> CallStatus.ANSWERED
            s.incoming && reason == "declined" -> CallStatus.DECLINED
            s.incoming -> CallStatus.MISSED
            reason == "local" -> CallStatus.CANCELLED
            reason == "error" || reason == "no_connection" -> CallStatus.FAILED
            else -> CallStatus.UNANSWERED
        }
        val record = CallRecord(
            s.callId ?: UUID.randomUUID().toString(), s.peer, s.peerName.orEmpty(), s.incoming, status,
            System.currentTimeMillis() - talkSec * 1000, talkSec, s.video,
        )
        s.account?.let { Store.addCall(app, it, record) }
        CallLogger.record(app, record, s.peerName)
        if (talked || reason == "remote") Ringback.playEndTone(if (reason == "busy") Ringback.EndTone.BUSY else Ringback.EndTone.ENDED)
        set(s.copy(phase = Phase.ENDED, endReason = reason, talkSec = talkSec, ringing = false, reconnecting = false, ratePrompt = talked))
        val ended = state
        // The end shows for a moment, longer when there is something to rate.
        exec.schedule({ if (state === ended) set(CallUi()) }, if (talked) 8L else 2L, TimeUnit.SECONDS)
    }
}
