// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;
  public VideoCodecInfo(String name, Map<String, String> params) { this.name = name; this.params = params; }
}
