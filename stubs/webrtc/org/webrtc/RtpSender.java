// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class RtpSender {
  private final String id;
  private volatile MediaStreamTrack track;
  private volatile RtpParameters parameters = new RtpParameters();
  RtpSender(String id, MediaStreamTrack track) { this.id = id; this.track = track; parameters.encodings.add(new RtpParameters.Encoding()); }
  public String id() { return id; }
  public MediaStreamTrack track() { return track; }
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
  public RtpParameters getParameters() { return parameters; }
  public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
  public void dispose() {}
}
