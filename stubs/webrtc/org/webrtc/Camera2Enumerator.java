// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class Camera2Enumerator extends Camera1Enumerator {
  public Camera2Enumerator(android.content.Context context) {}
  public static boolean isSupported(android.content.Context context) { return true; }
}
