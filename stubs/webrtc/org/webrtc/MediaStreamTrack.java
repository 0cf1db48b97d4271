// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";
  public enum State { LIVE, ENDED }
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
  private final String id, kind;
  private volatile boolean enabled = true, disposed;
  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean enable) { enabled = enable; return true; }
  public State state() { return disposed ? State.ENDED : State.LIVE; }
  public void dispose() { disposed = true; }
}
