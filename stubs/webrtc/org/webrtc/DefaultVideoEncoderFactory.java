// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class DefaultVideoEncoderFactory extends HardwareVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
  }
}
