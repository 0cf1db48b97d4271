// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
  public void dispose() {}
}
