// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
