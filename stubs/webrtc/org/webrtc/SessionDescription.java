// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class SessionDescription {
  public enum Type {
    OFFER, PRANSWER, ANSWER, ROLLBACK;
    public String canonicalForm() { return name().toLowerCase(java.util.Locale.US); }
    public static Type fromCanonicalForm(String canonical) { return valueOf(canonical.toUpperCase(java.util.Locale.US)); }
  }
  public final Type type;
  public final String description;
  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
