// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
  @Override public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[] { new VideoCodecInfo("VP8", new java.util.HashMap<>()), new VideoCodecInfo("H264", new java.util.HashMap<>()) };
  }
}
