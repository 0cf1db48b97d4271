// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }
  private volatile boolean disposed;
  public State state() { return disposed ? State.ENDED : State.LIVE; }
  public void dispose() { disposed = true; }
}
