// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public interface EglBase {
  interface Context { long getNativeEglContext(); }
  static EglBase create() {
    return new EglBase() {
      private final Context context = () -> 0L;
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }
  Context getEglBaseContext();
  void release();
}
