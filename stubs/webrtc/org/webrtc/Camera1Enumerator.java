// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator() {}
  public Camera1Enumerator(boolean captureToTexture) {}
  @Override public String[] getDeviceNames() { return StandInCamera.NAMES.clone(); }
  @Override public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }
  @Override public boolean isBackFacing(String deviceName) { return "0".equals(deviceName); }
  @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new StandInCamera(deviceName); }
}
