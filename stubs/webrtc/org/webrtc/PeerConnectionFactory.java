// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class PeerConnectionFactory {
  public static class Options {
    public int networkIgnoreMask;
    public boolean disableEncryption, disableNetworkMonitor;
  }
  public static class InitializationOptions {
    public static Builder builder(android.content.Context context) { return new Builder(); }
    public static class Builder {
      public Builder setFieldTrials(String fieldTrials) { return this; }
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }
  public static void initialize(InitializationOptions options) {}
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    public Builder setOptions(Options options) { return this; }
    public Builder setAudioDeviceModule(org.webrtc.audio.AudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }
  private int ids;
  /**
   * The configuration is ignored here: ICE servers and policies have no effect, unlike WebRTC,
   * which uses them to gather candidates.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) { return new PeerConnection(observer); }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { VideoTrack t = new VideoTrack(id, source); source.tracks.add(t); return t; }
  public MediaStream createLocalMediaStream(String label) { return new MediaStream(label + ids++); }
  public void dispose() {}
}
