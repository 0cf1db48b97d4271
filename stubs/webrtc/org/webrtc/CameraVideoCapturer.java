// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);
    void onCameraDisconnected();
    void onCameraFreezed(String errorDescription);
    void onCameraOpening(String cameraName);
    void onFirstFrameAvailable();
    void onCameraClosed();
  }
  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
    void onCameraSwitchError(String errorDescription);
  }
  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
