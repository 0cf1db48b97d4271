// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED;
    boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
    boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }
    String sdp() { return name().replace("_", "").toLowerCase(java.util.Locale.US); }
    static RtpTransceiverDirection parse(String sdp) {
      for (RtpTransceiverDirection d : values()) if (d.sdp().equals(sdp)) return d;
      return INACTIVE;
    }
    static RtpTransceiverDirection of(boolean send, boolean recv) {
      return send ? (recv ? SEND_RECV : SEND_ONLY) : (recv ? RECV_ONLY : INACTIVE);
    }
  }
  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }
    public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, Collections.emptyList()); }
    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) { this.direction = direction; this.streamIds = streamIds; }
  }
  final MediaStreamTrack.MediaType type;
  String mid;
  volatile RtpTransceiverDirection direction, current;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  RtpTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiverDirection direction, String id) {
    this.type = type; this.direction = direction;
    sender = new RtpSender(id, track);
    receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack("r" + id) : new VideoTrack("r" + id, null));
  }
  String kind() { return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video"; }
  public MediaStreamTrack.MediaType getMediaType() { return type; }
  public String getMid() { return mid; }
  public RtpSender getSender() { return sender; }
  public RtpReceiver getReceiver() { return receiver; }
  public boolean isStopped() { return direction == RtpTransceiverDirection.STOPPED; }
  public RtpTransceiverDirection getDirection() { return direction; }
  public RtpTransceiverDirection getCurrentDirection() { return current; }
  public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
  /**
   * Only the direction becomes STOPPED here; WebRTC also stops the sender and receiver, ending the
   * receiver's track.
   */
  public void stopStandard() { direction = RtpTransceiverDirection.STOPPED; }
  public void stop() { stopStandard(); }
}
