// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;
  MediaStream(String id) { this.id = id; }
  public String getId() { return id; }
}
