// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc.audio;

/** Records and plays nothing; the mute flags are only kept. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }
  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String error);
    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String error);
    void onWebRtcAudioTrackError(String error);
  }
  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String error);
    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String error);
    void onWebRtcAudioRecordError(String error);
  }
  public volatile boolean speakerMute, microphoneMute;
  public static Builder builder(android.content.Context context) { return new Builder(); }
  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean v) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean v) { return this; }
    public Builder setUseStereoInput(boolean v) { return this; }
    public Builder setUseStereoOutput(boolean v) { return this; }
    public Builder setAudioSource(int v) { return this; }
    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback v) { return this; }
    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback v) { return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }
  @Override public void setSpeakerMute(boolean mute) { speakerMute = mute; }
  @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
  @Override public void release() {}
}
