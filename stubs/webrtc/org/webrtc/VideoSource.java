// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class VideoSource extends MediaSource {
  final boolean screencast;
  final java.util.List<VideoTrack> tracks = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) { for (VideoTrack t : tracks) t.deliver(frame); }
  };
  VideoSource(boolean screencast) { this.screencast = screencast; }
  public CapturerObserver getCapturerObserver() { return observer; }
  public void adaptOutputFormat(int width, int height, int fps) {}
}
