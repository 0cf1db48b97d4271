// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext, CapturerObserver capturerObserver);
  void startCapture(int width, int height, int framerate);
  void stopCapture() throws InterruptedException;
  void changeCaptureFormat(int width, int height, int framerate);
  void dispose();
  boolean isScreencast();
}
