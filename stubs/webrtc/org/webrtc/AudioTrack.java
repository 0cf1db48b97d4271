// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
  public void setVolume(double volume) {}
}
