// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final android.media.projection.MediaProjection.Callback callback;
  public ScreenCapturerAndroid(android.content.Intent mediaProjectionPermissionResultData, android.media.projection.MediaProjection.Callback mediaProjectionCallback) {
    this.callback = mediaProjectionCallback;
  }
  @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
  @Override public void startCapture(int width, int height, int framerate) {}
  @Override public void stopCapture() {}
  @Override public void changeCaptureFormat(int width, int height, int framerate) {}
  @Override public void dispose() {}
  @Override public boolean isScreencast() { return true; }
}
