// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
  @Override public VideoCodecInfo[] getSupportedCodecs() {
    return new HardwareVideoEncoderFactory(null, true, false).getSupportedCodecs();
  }
}
