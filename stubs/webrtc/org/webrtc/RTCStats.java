// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final long timestampUs;
  private final String type, id;
  private final Map<String, Object> members;
  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs; this.type = type; this.id = id; this.members = members;
  }
  public double getTimestampUs() { return timestampUs; }
  public String getType() { return type; }
  public String getId() { return id; }
  public Map<String, Object> getMembers() { return members; }
}
