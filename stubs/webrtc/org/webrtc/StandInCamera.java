// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

/** The stand-in camera: device "0" faces back, "1" faces front; it captures nothing. */
class StandInCamera implements CameraVideoCapturer {
  static final String[] NAMES = {"0", "1"};
  private volatile String name;
  StandInCamera(String name) { this.name = name; }
  @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
  @Override public void startCapture(int width, int height, int framerate) {}
  @Override public void stopCapture() {}
  @Override public void changeCaptureFormat(int width, int height, int framerate) {}
  @Override public void dispose() {}
  @Override public boolean isScreencast() { return false; }
  @Override public void switchCamera(CameraSwitchHandler handler) {
    name = "1".equals(name) ? "0" : "1";
    if (handler != null) handler.onCameraSwitchDone("1".equals(name));
  }
}
