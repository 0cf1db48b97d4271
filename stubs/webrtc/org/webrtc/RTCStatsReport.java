// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;
  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) { this.timestampUs = timestampUs; this.stats = stats; }
  public double getTimestampUs() { return timestampUs; }
  public Map<String, RTCStats> getStatsMap() { return stats; }
}
