// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  final VideoSource source;
  VideoTrack(String id, VideoSource source) { super(id, VIDEO_TRACK_KIND); this.source = source; }
  public void addSink(VideoSink sink) { if (!sinks.contains(sink)) sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }
  void deliver(VideoFrame frame) { if (enabled()) for (VideoSink s : sinks) s.onFrame(frame); }
}
