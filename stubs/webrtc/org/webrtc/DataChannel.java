// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

import java.nio.ByteBuffer;

/** Messages travel over the stand-in link of the PeerConnection that made the channel. */
public class DataChannel {
  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1, maxRetransmits = -1, id = -1;
    public String protocol = "";
    public boolean negotiated;
  }
  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;
    public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
  }
  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }
  private final PeerConnection pc;
  private final String label;
  private volatile Observer observer;
  private volatile State state = State.CONNECTING;
  DataChannel(PeerConnection pc, String label) { this.pc = pc; this.label = label; }
  public String label() { return label; }
  public State state() { return state; }
  public long bufferedAmount() { return 0; }
  public void registerObserver(Observer observer) { this.observer = observer; }
  public void unregisterObserver() { observer = null; }
  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    byte[] b = new byte[buffer.data.remaining()];
    buffer.data.get(b);
    return pc.sendData(label, buffer.binary, b);
  }
  void setState(State s) { state = s; Observer o = observer; if (o != null) o.onStateChange(); }
  void deliver(byte[] b, boolean binary) { Observer o = observer; if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(b), binary)); }
  public void close() { setState(State.CLOSED); }
  public void dispose() { state = State.CLOSED; }
}
