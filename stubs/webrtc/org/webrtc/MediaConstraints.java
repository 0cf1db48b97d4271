// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key, value;
    public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    public String getKey() { return key; }
    public String getValue() { return value; }
  }
  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();
}
