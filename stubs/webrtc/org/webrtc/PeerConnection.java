// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * Offer and answer are SDP text made from the added transceivers and data channels. The local
 * description opens a loopback TCP port that the one host candidate names; the offering side dials
 * the answering side's candidate and both reach CONNECTED when each one's ICE ufrag matches what
 * the other got in its remote description. Over that link go data channel messages and one small
 * packet every 100 ms per sending, enabled track, which is all getStats reports.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
  public enum TcpCandidatePolicy { ENABLED, DISABLED }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
  public enum CandidateNetworkPolicy { ALL, LOW_COST }
  public enum KeyType { RSA, ECDSA }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username, password;
    IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
    public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
    public static Builder builder(List<String> urls) { return new Builder(urls); }
    public static class Builder {
      private final List<String> urls;
      private String username = "", password = "";
      Builder(List<String> urls) { this.urls = urls; }
      public Builder setUsername(String v) { username = v; return this; }
      public Builder setPassword(String v) { password = v; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
    public KeyType keyType = KeyType.ECDSA;
    public int iceCandidatePoolSize, iceConnectionReceivingTimeout = -1, iceBackupCandidatePairPingInterval = -1;
    public Integer iceCheckMinInterval, iceUnwritableTimeMs, stunCandidateKeepaliveIntervalMs;
    public boolean enableDscp, enableCpuOveruseDetection = true, disableIpv6OnWifi, presumeWritableWhenFullyRelayed;
    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private static final Random RANDOM = new Random();
  private final Observer observer;
  private final String ufrag = Long.toHexString(RANDOM.nextLong());
  private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
  private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
  private final Map<String, long[]> sent = new ConcurrentHashMap<>(), received = new ConcurrentHashMap<>();
  private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stand-in-pc"); t.setDaemon(true); return t; });
  private volatile SessionDescription local, remote;
  private volatile String remoteUfrag;
  private volatile boolean dialing, closed;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;
  private volatile SignalingState signaling = SignalingState.STABLE;
  private ServerSocket server;
  private Socket link;
  private Writer out;
  private int nextId;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * Unlike WebRTC, adding a track here never calls onRenegotiationNeeded, so the caller has to
   * start the next offer itself.
   */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    for (RtpTransceiver t : transceivers)
      if (t.mid != null && t.kind().equals(track.kind()) && t.getSender().track() == null && !t.isStopped()) {
        t.getSender().setTrack(track, false);
        if (!t.direction.sends()) t.direction = RtpTransceiver.RtpTransceiverDirection.of(true, t.direction.receives());
        return t.getSender();
      }
    return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds)).getSender();
  }
  /**
   * Only the sender's track is cleared; WebRTC also turns the transceiver's direction to recvonly
   * or inactive and signals that renegotiation is needed.
   */
  public boolean removeTrack(RtpSender sender) { sender.setTrack(null, false); return true; }
  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    MediaStreamTrack.MediaType type = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind()) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    return add(new RtpTransceiver(type, track, init.direction, ufrag + nextId++));
  }
  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) { return add(new RtpTransceiver(type, null, init.direction, ufrag + nextId++)); }
  private RtpTransceiver add(RtpTransceiver t) { transceivers.add(t); return t; }
  public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }
  public List<RtpSender> getSenders() { List<RtpSender> l = new ArrayList<>(); for (RtpTransceiver t : transceivers) l.add(t.getSender()); return l; }
  public List<RtpReceiver> getReceivers() { List<RtpReceiver> l = new ArrayList<>(); for (RtpTransceiver t : transceivers) l.add(t.getReceiver()); return l; }

  /**
   * The Init settings are ignored here, so ordering, retransmit limits and pre-negotiated ids have
   * no effect.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel d = new DataChannel(this, label);
    channels.put(label, d);
    if (state == PeerConnectionState.CONNECTED) worker.execute(() -> d.setState(DataChannel.State.OPEN));
    return d;
  }

  /**
   * Constraints are ignored here; the offer lists only the added transceivers and, once a channel
   * exists, one data m-line.
   */
  public void createOffer(SdpObserver o, MediaConstraints constraints) { worker.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(null)))); }
  public void createAnswer(SdpObserver o, MediaConstraints constraints) {
    worker.execute(() -> { SessionDescription r = remote; if (r == null || r.type != SessionDescription.Type.OFFER) o.onCreateFailure("no remote offer"); else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(r.description))); });
  }

  /** SDP from the transceivers; an answer follows the offer's m-lines and directions. */
  private String sdp(String offer) {
    StringBuilder b = new StringBuilder("v=0\r\no=- " + (ufrag.hashCode() & 0x7fffffff) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    List<String[]> lines = new ArrayList<>();
    if (offer != null) lines = mLines(offer);
    else {
      int mid = 0;
      for (RtpTransceiver t : transceivers) {
        if (t.isStopped()) continue;
        while (t.mid == null && hasMid(String.valueOf(mid))) mid++;
        if (t.mid == null) t.mid = String.valueOf(mid);
        lines.add(new String[] {t.kind(), t.mid, t.direction.sdp()});
      }
      if (!channels.isEmpty() || hasMid("data")) lines.add(new String[] {"application", "data", ""});
    }
    for (String[] m : lines) {
      String dir = m[2];
      if (offer != null && !m[0].equals("application")) {
        RtpTransceiver t = byMid(m[1]);
        RtpTransceiver.RtpTransceiverDirection remoteDir = RtpTransceiver.RtpTransceiverDirection.parse(m[2]);
        dir = t == null ? "inactive" : RtpTransceiver.RtpTransceiverDirection.of(t.direction.sends() && remoteDir.receives(), t.direction.receives() && remoteDir.sends()).sdp();
      }
      if (m[0].equals("application")) b.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
      else if (m[0].equals("audio")) b.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
      else b.append("m=video 9 UDP/TLS/RTP/SAVPF 96 102\r\n");
      // The fingerprint is the ufrag in upper case, not a certificate hash as in WebRTC, and the
      // ICE password is the ufrag written twice.
      b.append("c=IN IP4 0.0.0.0\r\na=mid:").append(m[1]).append("\r\na=ice-ufrag:").append(ufrag)
          .append("\r\na=ice-pwd:").append(ufrag).append(ufrag).append("\r\na=fingerprint:sha-256 ").append(ufrag.toUpperCase(Locale.US))
          .append("\r\na=setup:").append(offer == null ? "actpass" : "active").append("\r\n");
      if (m[0].equals("application")) { b.append("a=sctp-port:5000\r\n"); continue; }
      b.append("a=").append(dir).append("\r\na=rtcp-mux\r\n");
      if (m[0].equals("audio")) b.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
      else b.append("a=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
    }
    return b.toString();
  }

  /** kind, mid and direction of each m-line. */
  private static List<String[]> mLines(String sdp) {
    List<String[]> l = new ArrayList<>();
    String[] cur = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) l.add(cur = new String[] {line.substring(2).split(" ")[0], "", "sendrecv"});
      else if (cur != null && line.startsWith("a=mid:")) cur[1] = line.substring(6).trim();
      else if (cur != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) cur[2] = line.substring(2);
    }
    return l;
  }
  private boolean hasMid(String mid) { return byMid(mid) != null || "data".equals(mid) && remote != null && remote.description.contains("a=mid:data"); }
  private RtpTransceiver byMid(String mid) { for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t; return null; }

  public void setLocalDescription(SdpObserver o, SessionDescription d) {
    worker.execute(() -> {
      local = d;
      // The state changes without a call to onSignalingChange, which WebRTC makes on each
      // signaling transition, so the observer never hears of it in this stub.
      signaling = d.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
      if (d.type == SessionDescription.Type.ANSWER) negotiated(d.description, true);
      o.onSetSuccess();
      gather();
    });
  }

  public void setRemoteDescription(SdpObserver o, SessionDescription d) {
    worker.execute(() -> {
      String u = ufragOf(d.description);
      // A later description with a different ufrag fails here, where WebRTC would take it as an
      // ICE restart.
      if (u == null || remoteUfrag != null && !remoteUfrag.equals(u)) { o.onSetFailure("unknown ICE ufrag"); return; }
      remoteUfrag = u;
      remote = d;
      if (d.type == SessionDescription.Type.OFFER) {
        signaling = SignalingState.HAVE_REMOTE_OFFER;
        for (String[] m : mLines(d.description)) {
          if (m[0].equals("application") || byMid(m[1]) != null) continue;
          RtpTransceiver t = null;
          for (RtpTransceiver c : transceivers) if (c.mid == null && c.kind().equals(m[0])) { t = c; break; }
          if (t == null) t = addTransceiver(m[0].equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
          t.mid = m[1];
          observer.onTrack(t);
        }
      } else {
        signaling = SignalingState.STABLE;
        negotiated(d.description, false);
      }
      o.onSetSuccess();
      dial();
    });
  }

  /** Current directions from the answer's m-lines, seen from this side. */
  private void negotiated(String answer, boolean localAnswer) {
    for (String[] m : mLines(answer)) {
      RtpTransceiver t = byMid(m[1]);
      if (t == null) continue;
      RtpTransceiver.RtpTransceiverDirection r = RtpTransceiver.RtpTransceiverDirection.parse(m[2]);
      t.current = localAnswer ? r : RtpTransceiver.RtpTransceiverDirection.of(r.receives(), r.sends());
    }
  }

  private static String ufragOf(String sdp) {
    for (String line : sdp.split("\r?\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12).trim();
    return null;
  }

  public SessionDescription getLocalDescription() { return local; }
  public SessionDescription getRemoteDescription() { return remote; }
  public SignalingState signalingState() { return signaling; }
  public PeerConnectionState connectionState() { return state; }
  /**
   * Only CONNECTED or NEW is reported, so checking, failed, disconnected and closed never show
   * here.
   */
  public IceConnectionState iceConnectionState() { return state == PeerConnectionState.CONNECTED ? IceConnectionState.CONNECTED : IceConnectionState.NEW; }

  /** The one host candidate: a loopback TCP port that the other side's offerer dials. */
  private void gather() {
    if (server != null || closed) return;
    try {
      server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    } catch (IOException e) { return; }
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    String mid = mLines(local.description).isEmpty() ? "0" : mLines(local.description).get(0)[1];
    observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 tcp 2122260223 " + server.getInetAddress().getHostAddress() + " " + server.getLocalPort() + " typ host tcptype passive ufrag " + ufrag));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    Thread t = new Thread(() -> {
      try (ServerSocket s = server) {
        while (!closed && link == null) {
          Socket c = s.accept();
          BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
          String[] hello = String.valueOf(in.readLine()).split(" ");
          if (hello.length == 3 && hello[1].equals(ufrag) && hello[2].equals(remoteUfrag)) linked(c, in);
          else c.close();
        }
      } catch (IOException ignored) {}
    }, "stand-in-ice");
    t.setDaemon(true);
    t.start();
  }

  public boolean addIceCandidate(IceCandidate c) {
    if (closed) return false;
    remoteCandidates.add(c);
    worker.execute(this::dial);
    return true;
  }
  /**
   * Nothing is removed: earlier candidates stay in the list that dial goes through.
   */
  public boolean removeIceCandidates(IceCandidate[] candidates) { return true; }

  /** The offering side dials the answerer's candidate once both descriptions are set. */
  private void dial() {
    if (dialing || link != null || closed || remote == null || local == null || local.type != SessionDescription.Type.OFFER) return;
    for (IceCandidate c : remoteCandidates) {
      String[] f = c.sdp.split(" ");
      if (f.length < 6) continue;
      try {
        dialing = true;
        state(PeerConnectionState.CONNECTING);
        Socket s = new Socket();
        s.connect(new InetSocketAddress(f[4], Integer.parseInt(f[5])), 3000);
        s.getOutputStream().write(("hello " + remoteUfrag + " " + ufrag + "\n").getBytes(StandardCharsets.UTF_8));
        linked(s, new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
        return;
      } catch (IOException | NumberFormatException e) {
        dialing = false;
      }
    }
  }

  private synchronized void linked(Socket s, BufferedReader in) throws IOException {
    link = s;
    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
    state(PeerConnectionState.CONNECTED);
    for (DataChannel d : channels.values()) d.setState(DataChannel.State.OPEN);
    worker.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    Thread t = new Thread(() -> read(in), "stand-in-link");
    t.setDaemon(true);
    t.start();
  }

  private void state(PeerConnectionState s) {
    if (state == s) return;
    state = s;
    if (s == PeerConnectionState.CONNECTED) observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(s);
  }

  /** One packet per sending, enabled track. */
  private void tick() {
    for (RtpTransceiver t : transceivers) {
      MediaStreamTrack track = t.getSender().track();
      if (t.mid != null && t.direction.sends() && track != null && track.enabled() && track.state() == MediaStreamTrack.State.LIVE
          && write("m " + t.mid + "\n")) count(sent, t.mid, 160);
    }
  }

  private synchronized boolean write(String line) {
    try { out.write(line); out.flush(); return true; } catch (IOException | NullPointerException e) { return false; }
  }
  private static void count(Map<String, long[]> m, String key, int bytes) { long[] c = m.computeIfAbsent(key, k -> new long[2]); c[0]++; c[1] += bytes; }

  boolean sendData(String label, boolean binary, byte[] data) {
    boolean ok = write("d " + (binary ? 1 : 0) + " " + Base64.getEncoder().encodeToString(label.getBytes(StandardCharsets.UTF_8)) + " " + Base64.getEncoder().encodeToString(data) + "\n");
    if (ok) count(sent, "data", data.length);
    return ok;
  }

  private void read(BufferedReader in) {
    try {
      for (String line; (line = in.readLine()) != null; ) {
        String[] f = line.split(" ");
        if (f[0].equals("m") && f.length == 2) count(received, f[1], 160);
        else if (f[0].equals("d") && f.length == 4) {
          String label = new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8);
          byte[] data = Base64.getDecoder().decode(f[3]);
          count(received, "data", data.length);
          DataChannel d = channels.get(label);
          if (d == null) {
            channels.put(label, d = new DataChannel(this, label));
            d.setState(DataChannel.State.OPEN);
            observer.onDataChannel(d);
          }
          d.deliver(data, f[1].equals("1"));
        }
      }
    } catch (IOException ignored) {}
    if (!closed) worker.execute(() -> state(PeerConnectionState.DISCONNECTED));
  }

  /** outbound-rtp and inbound-rtp per mid, a data-channel entry, and the loopback transport. */
  public void getStats(RTCStatsCollectorCallback callback) {
    worker.execute(() -> {
      long now = System.currentTimeMillis() * 1000;
      Map<String, RTCStats> m = new HashMap<>();
      for (RtpTransceiver t : transceivers) {
        if (t.mid == null) continue;
        for (int i = 0; i < 2; i++) {
          long[] c = (i == 0 ? sent : received).getOrDefault(t.mid, new long[2]);
          Map<String, Object> v = new HashMap<>();
          v.put("kind", t.kind()); v.put("mediaType", t.kind()); v.put("mid", t.mid);
          v.put(i == 0 ? "packetsSent" : "packetsReceived", c[0]);
          v.put(i == 0 ? "bytesSent" : "bytesReceived", java.math.BigInteger.valueOf(c[1]));
          // Loss and jitter are fixed at zero here, as is the round-trip time below, rather than
          // measured as in WebRTC.
          if (i == 1) { v.put("packetsLost", 0); v.put("jitter", 0.0); }
          String type = i == 0 ? "outbound-rtp" : "inbound-rtp";
          m.put(type + t.mid, new RTCStats(now, type, type + t.mid, v));
        }
      }
      long[] ds = sent.getOrDefault("data", new long[2]), dr = received.getOrDefault("data", new long[2]);
      Map<String, Object> d = new HashMap<>();
      d.put("messagesSent", ds[0]); d.put("bytesSent", java.math.BigInteger.valueOf(ds[1]));
      d.put("messagesReceived", dr[0]); d.put("bytesReceived", java.math.BigInteger.valueOf(dr[1]));
      m.put("D", new RTCStats(now, "data-channel", "D", d));
      if (link != null) {
        Map<String, Object> tr = new HashMap<>(), pair = new HashMap<>(), lc = new HashMap<>();
        tr.put("selectedCandidatePairId", "P");
        pair.put("state", "succeeded"); pair.put("nominated", true); pair.put("localCandidateId", "L"); pair.put("remoteCandidateId", "L");
        pair.put("currentRoundTripTime", 0.0);
        lc.put("address", link.getLocalAddress().getHostAddress()); lc.put("protocol", "tcp"); lc.put("candidateType", "host");
        m.put("T", new RTCStats(now, "transport", "T", tr));
        m.put("P", new RTCStats(now, "candidate-pair", "P", pair));
        m.put("L", new RTCStats(now, "local-candidate", "L", lc));
      }
      callback.onStatsDelivered(new RTCStatsReport(now, m));
    });
  }

  /**
   * Playout, recording, bitrate limits and ICE restart are all no-ops here, and setBitrate reports
   * success without applying anything.
   */
  public void setAudioPlayout(boolean playout) {}
  public void setAudioRecording(boolean recording) {}
  public boolean setBitrate(Integer min, Integer current, Integer max) { return true; }
  public void restartIce() {}

  public void close() {
    if (closed) return;
    closed = true;
    try { if (link != null) link.close(); if (server != null) server.close(); } catch (IOException ignored) {}
    for (DataChannel d : channels.values()) d.dispose();
    signaling = SignalingState.CLOSED;
    worker.execute(() -> state(PeerConnectionState.CLOSED));
    worker.shutdown();
  }
  public void dispose() { close(); }
}
