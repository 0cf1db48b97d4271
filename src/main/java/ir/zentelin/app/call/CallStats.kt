/*
 * Reads WebRTC statistics from a PeerConnection and turns them into call-quality numbers. Each
 * public reader sends one asynchronous getStats request and blocks the calling thread on a
 * CountDownLatch until the callback fires or the timeout passes. collect builds a full JSON
 * summary through summarize and video, while sample and packetsReceived pick out a few audio and
 * link figures. mos turns delay, jitter and loss into a score. video keeps the previous video byte
 * counters and report timestamp in object-level state, so reset clears that baseline between
 * calls.
 */
package ir.zentelin.app.call

import android.os.Build
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object CallStats {

    /**
     * Blocking stats snapshot (waits up to 1.5 s), summarized as JSON; null on timeout. Times in ms.
     */
    fun collect(pc: PeerConnection, isFinal: Boolean, camMid: String? = null, screenMid: String? = null): JSONObject? {
        val latch = CountDownLatch(1)
        var result: RTCStatsReport? = null
        pc.getStats { r ->
            result = r
            latch.countDown()
        }
        // On timeout this returns null; a callback that arrives later still writes result, but
        // nothing reads it.
        if (!latch.await(1500, TimeUnit.MILLISECONDS)) return null
        val report = result ?: return null
        return summarize(report, camMid, screenMid).apply { put("final", isFinal) }
    }

    /**
     * One getStats try: inbound audio packets received.
     */
    fun packetsReceived(pc: PeerConnection): Long {
        val latch = CountDownLatch(1)
        var rx = 0L
        pc.getStats { r ->
            audioRtp(r.statsMap, "inbound-rtp")?.let {
                // rx stays 0 when there is no inbound audio entry or no packetsReceived member. It
                // is also 0 when the wait below expires first, so 0 does not tell "no packets"
                // apart from "no report".
                rx = num(it.members["packetsReceived"])?.toLong() ?: 0
            }
            latch.countDown()
        }
        // The await result is ignored; a late report simply leaves the default 0.
        latch.await(800, TimeUnit.MILLISECONDS)
        return rx
    }

    // ---- live call-quality sample ----
    class Sample(
        val rttMs: Double?, val jitterMs: Double?,
        val received: Long, val lost: Long,
        val availableKbps: Double? = null,   // our outgoing capacity estimate
        val sent: Long = 0L,                 // outbound audio packets
        val remoteLossPct: Double? = null,   // far end's fractionLost, from remote-inbound-rtp
    )

    fun sample(pc: PeerConnection): Sample? {
        val latch = CountDownLatch(1)
        var out: Sample? = null
        pc.getStats { r ->
            val map = r.statsMap
            // The selected pair is found by following the first transport entry's
            // selectedCandidatePairId to its candidate-pair entry. Unlike summarize, there is no
            // fallback to a nominated, succeeded pair, so pair can be null here.
            val pair = map.values.firstOrNull { it.type == "transport" }
                ?.let { map[it.members["selectedCandidatePairId"] as? String] }
            // currentRoundTripTime is in seconds, so 0.084 becomes 84 ms.
            val rtt = num(pair?.members?.get("currentRoundTripTime"))?.times(1000)
            val aud = audioRtp(map, "inbound-rtp")
            val jit = num(aud?.members?.get("jitter"))?.times(1000)
            val rx = num(aud?.members?.get("packetsReceived"))?.toLong() ?: 0
            // Cumulative RTP loss can be reported as negative when duplicates arrive, so it is
            // clamped at 0.
            val lost = num(aud?.members?.get("packetsLost"))?.toLong()?.coerceAtLeast(0) ?: 0
            val avail = num(pair?.members?.get("availableOutgoingBitrate"))?.div(1000)   // bps → kbps
            val sent = num(audioRtp(map, "outbound-rtp")?.members?.get("packetsSent"))?.toLong() ?: 0
            // the far end's own report of how much of our audio it lost
            val rLoss = map.values.firstOrNull {
                it.type == "remote-inbound-rtp" && it.members["kind"] == "audio"
            }?.let { num(it.members["fractionLost"]) }?.times(100)
            out = Sample(rtt, jit, rx, lost, avail, sent, rLoss)
            latch.countDown()
        }
        /**
         * If the wait times out, out is still null, so the caller gets null rather than a partial
         * sample.
         */
        latch.await(800, TimeUnit.MILLISECONDS)
        return out
    }

    /**
     * Simplified E-model estimate of call quality (MOS) from delay, jitter and packet loss.
     * It does not capture codec/transcoding degradation.
     */
    fun mos(rttMs: Double?, jitterMs: Double?, lossPct: Double?): Double {
        val oneWay = (rttMs ?: 0.0) / 2.0
        // Jitter is counted twice, plus a fixed 10 ms. With rtt 100 and jitter 10 the delay is 50
        // + 20 + 10 = 80 ms.
        val delay = oneWay + 2.0 * (jitterMs ?: 0.0) + 10.0
        // The delay impairment rises by 1 per 40 ms below 160 ms and by 1 per 10 ms above it. Both
        // branches give 4 at 160 ms, so the curve is continuous; 80 ms gives 2.
        val id = if (delay < 160.0) delay / 40.0 else (delay - 120.0) / 10.0
        val ppl = lossPct ?: 0.0
        // Each loss percent costs 2.5 R points. R is clamped to 0..100 so the cubic below stays
        // between 1.0 and 4.5. With 1 % loss: 93.2 - 2 - 2.5 = 88.7.
        val r = (93.2 - id - 2.5 * ppl).coerceIn(0.0, 100.0)
        // With R = 88.7 this gives 1 + 3.1045 + 0.2014 ≈ 4.31.
        return 1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r)
    }

    private fun summarize(report: RTCStatsReport, camMid: String?, screenMid: String?): JSONObject {
        val m = report.statsMap
        val o = JSONObject()

        // selected candidate pair + link info (RTT here ≈ network latency, not playout delay)
        val pair = m.values.firstOrNull { it.type == "transport" }
            ?.let { m[it.members["selectedCandidatePairId"] as? String] }
            ?: m.values.firstOrNull {
                // This fallback is used when there is no transport entry or its selected id does
                // not resolve to a stats entry.
                it.type == "candidate-pair" && it.members["nominated"] == true &&
                        it.members["state"] == "succeeded"
            }
        pair?.let {
            o.putNum("rttMs", num(it.members["currentRoundTripTime"])?.times(1000))
            o.putNum("bytesSent", num(it.members["bytesSent"]))
            o.putNum("bytesReceived", num(it.members["bytesReceived"]))
            // our available outgoing bitrate
            o.putNum("availableKbps", num(it.members["availableOutgoingBitrate"])?.div(1000))
            // The local-candidate entry is reached through localCandidateId. Its address is used,
            // or else ip, and any colon in it marks IPv6.
            m[it.members["localCandidateId"] as? String]?.let { c ->
                (c.members["address"] ?: c.members["ip"])?.let { a ->
                    o.put("localFamily", if (a.toString().contains(':')) "IPv6" else "IPv4")
                }
                o.putStr("localType", c.members["candidateType"])     // host/srflx/prflx/relay
                o.putStr("localProtocol", c.members["protocol"])      // udp/tcp
                o.putStr("relayProtocol", c.members["relayProtocol"]) // turn transport
                o.putStr("networkType", c.members["networkType"])
            }
            m[it.members["remoteCandidateId"] as? String]?.let { c ->
                o.putStr("remoteType", c.members["candidateType"])
                o.putStr("remoteProtocol", c.members["protocol"])
            }
        }

        // inbound audio: loss/jitter/codec (jitter is reported in seconds)
        audioRtp(m, "inbound-rtp")?.let { a ->
            o.putNum("packetsReceived", num(a.members["packetsReceived"]))
            // Unlike sample, the raw packetsLost is reported without clamping, so a negative count
            // passes through.
            o.putNum("packetsLost", num(a.members["packetsLost"]))
            o.putNum("jitterMs", num(a.members["jitter"])?.times(1000))
            // The codec is found through codecId, and its mimeType is recorded.
            m[a.members["codecId"] as? String]?.let { c -> o.putStr("codec", c.members["mimeType"]) }
        }
        audioRtp(m, "outbound-rtp")?.let { o.putNum("packetsSent", num(it.members["packetsSent"])) }

        // video + screen-share: per-second bitrate from byte deltas, plus resolution/fps/codec
        video(m, o, report.timestampUs, camMid, screenMid)

        // The device and build fields are added to every summary, even when no stats entry
        // matched.
        o.put("device", Build.MANUFACTURER + " " + Build.MODEL)
        o.put("androidSdk", Build.VERSION.SDK_INT)
        o.put("appVersion", "0.1.42")
        o.put("appBuild", 43)
        return o
    }

    // bytes sent/received on the four video rtp streams at the last snapshot, plus when it was
    // read — the deltas against the next snapshot give the per-second rate.
    // Order: videoOut, videoIn, screenOut, screenIn.
    private val lastBytes = DoubleArray(4)
    /**
     * 0.0 means no baseline yet; video computes rates only while this is positive. The value is in
     * microseconds, taken from report.timestampUs.
     */
    private var lastVideoUs = 0.0

    /** drop the bitrate baseline so a new call never reports against the last one's bytes */
    fun reset() {
        // Both the timestamp and the counters must be cleared. A zero timestamp alone would
        // already suppress the first rate, and zeroed counters keep old bytes from being reused.
        lastVideoUs = 0.0
        lastBytes.fill(0.0)
    }

    /**
     * Camera and screen-share video numbers: bitrates, resolution, fps, codecs and
     * encoder/decoder details for what this phone sends and receives.
     */
    private fun video(m: Map<String, RTCStats>, o: JSONObject, nowUs: Double, camMid: String?, screenMid: String?) {
        val vOut = rtp(m, "outbound-rtp", "video", camMid, screenMid)
        val vIn = rtp(m, "inbound-rtp", "video", camMid, screenMid)
        // The screen-share streams are looked up only when a screenMid is given; otherwise both
        // stay null.
        val sOut = screenMid?.let { byMid(m, "outbound-rtp", it) }
        val sIn = screenMid?.let { byMid(m, "inbound-rtp", it) }
        // This early return skips the baseline update, so lastBytes and lastVideoUs keep their
        // earlier values.
        if (vOut == null && vIn == null && sOut == null && sIn == null) return

        // An absent stream counts as 0 bytes, which also resets its slot's baseline to 0 when the
        // arrays are copied below.
        val now = doubleArrayOf(
            num(vOut?.members?.get("bytesSent")) ?: 0.0,
            num(vIn?.members?.get("bytesReceived")) ?: 0.0,
            num(sOut?.members?.get("bytesSent")) ?: 0.0,
            num(sIn?.members?.get("bytesReceived")) ?: 0.0,
        )
        // dt is in seconds, because the report timestamps are in microseconds.
        val dt = (nowUs - lastVideoUs) / 1_000_000.0
        // per-second kbps from the byte deltas since the last snapshot — the first snapshot
        // has nothing to diff against, so it reports no rate.
        if (lastVideoUs > 0 && dt > 0.5) {
            // Snapshots less than 0.5 s apart report no rate but still replace the baseline.
            // Example: 250000 more bytes over 2.0 s gives 250000 × 8 / 1000 / 2 = 1000 kbps.
            val cam = vOut != null || vIn != null
            val screen = sOut != null || sIn != null
            val present = booleanArrayOf(cam, cam, screen, screen)
            val keys = arrayOf("videoKbpsOut", "videoKbpsIn", "screenKbpsOut", "screenKbpsIn")
            for (i in now.indices) {
                // A slot is skipped when its stream is missing or its counter fell below the
                // baseline, as happens when a stream restarts. This avoids a negative rate.
                if (!present[i] || now[i] < lastBytes[i]) continue
                o.putNum(keys[i], (now[i] - lastBytes[i]) * 8 / 1000.0 / dt)
            }
        }
        // The baseline moves forward on every snapshot that reaches this point, including the
        // first one.
        lastVideoUs = nowUs
        now.copyInto(lastBytes)

        sOut?.members?.let { s ->
            o.putNum("screenWidthOut", num(s["frameWidth"]))
            o.putNum("screenHeightOut", num(s["frameHeight"]))
            o.putNum("screenFpsOut", num(s["framesPerSecond"]))
            m[s["codecId"] as? String]?.let { o.putStr("screenCodec", it.members["mimeType"]) }
        }
        sIn?.members?.let { s ->
            o.putNum("screenWidthIn", num(s["frameWidth"]))
            o.putNum("screenHeightIn", num(s["frameHeight"]))
            o.putNum("screenFpsIn", num(s["framesPerSecond"]))
            // The outbound stream's codec wins; the inbound one only fills screenCodec when
            // outbound gave none. The same order holds for videoCodec below.
            if (!o.has("screenCodec")) {
                m[s["codecId"] as? String]?.let { o.putStr("screenCodec", it.members["mimeType"]) }
            }
        }

        vOut?.members?.let { s ->
            o.putNum("videoWidthOut", num(s["frameWidth"]))
            o.putNum("videoHeightOut", num(s["frameHeight"]))
            o.putNum("videoFpsOut", num(s["framesPerSecond"]))
            o.putStr("qualityLimit", s["qualityLimitationReason"])   // bandwidth/cpu/none
            o.putStr("encoderImpl", s["encoderImplementation"])
            m[s["codecId"] as? String]?.let { o.putStr("videoCodec", it.members["mimeType"]) }
        }
        vIn?.members?.let { s ->
            o.putNum("videoWidthIn", num(s["frameWidth"]))
            o.putNum("videoHeightIn", num(s["frameHeight"]))
            o.putNum("videoFpsIn", num(s["framesPerSecond"]))
            // framesDropped comes only from the received stream.
            o.putNum("framesDropped", num(s["framesDropped"]))
            o.putStr("decoderImpl", s["decoderImplementation"])
            if (!o.has("videoCodec")) {
                m[s["codecId"] as? String]?.let { o.putStr("videoCodec", it.members["mimeType"]) }
            }
        }
    }

    /**
     * The camera stream: matched on its mid when known, otherwise the first stream of this
     * type and kind that isn't the screen share.
     */
    private fun rtp(m: Map<String, RTCStats>, type: String, kind: String, camMid: String?, screenMid: String?): RTCStats? {
        val cands = m.values.filter {
            // An entry that carries mediaType instead of kind is matched through that member.
            it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == kind
        }
        // An exact match on camMid wins over every other candidate.
        if (camMid != null) cands.firstOrNull { it.members["mid"] == camMid }?.let { return it }
        // Without a mid match, "first" follows the map's value order. When screenMid is null, any
        // candidate qualifies, including a screen stream.
        return cands.firstOrNull { screenMid == null || it.members["mid"] != screenMid }
    }

    /** The screen-share stream, by its mid. */
    private fun byMid(m: Map<String, RTCStats>, type: String, mid: String): RTCStats? =
        m.values.firstOrNull {
            // Only video entries match, so an audio stream that shares the mid is never returned.
            it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == "video" &&
                    it.members["mid"] == mid
        }

    /**
     * Audio rtp stats of the given type, matched by kind only.
     */
    private fun audioRtp(m: Map<String, RTCStats>, type: String): RTCStats? =
        m.values.firstOrNull {
            // With several audio streams of the same type, only the first in map order is used.
            it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == "audio"
        }

    /**
     * Member values may be any Number or a string; a string that does not parse gives null.
     */
    private fun num(v: Any?): Double? = when (v) {
        null -> null
        is Number -> v.toDouble()
        else -> v.toString().toDoubleOrNull()
    }

    private fun JSONObject.putNum(k: String, v: Double?) {
        // Values are rounded to one decimal (83.46 → 83.5). Null and NaN are dropped, so the key
        // is absent rather than null.
        if (v != null && !v.isNaN()) put(k, Math.round(v * 10) / 10.0)
    }

    private fun JSONObject.putStr(k: String, v: Any?) {
        // Any non-null value is stored as its toString text; a null value leaves the key absent.
        if (v != null) put(k, v.toString())
    }
}
