// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
  public static class Encoding {
    public boolean active = true;
    public double bitratePriority = 1.0;
    public int networkPriority = 1;
    public Integer maxBitrateBps, minBitrateBps, maxFramerate;
    public Double scaleResolutionDownBy;
    public String rid;
  }
  public final List<Encoding> encodings = new ArrayList<>();
  public DegradationPreference degradationPreference;
  public List<Encoding> getEncodings() { return encodings; }
}
