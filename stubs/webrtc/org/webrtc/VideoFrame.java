// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

/** A frame with a size only: the stand-in carries no pixels. */
public class VideoFrame {
  private final int width, height, rotation;
  private final long timestampNs;
  public VideoFrame(int width, int height, int rotation, long timestampNs) {
    this.width = width; this.height = height; this.rotation = rotation; this.timestampNs = timestampNs;
  }
  public int getRotation() { return rotation; }
  public long getTimestampNs() { return timestampNs; }
  public int getRotatedWidth() { return rotation % 180 == 0 ? width : height; }
  public int getRotatedHeight() { return rotation % 180 == 0 ? height : width; }
  public void retain() {}
  public void release() {}
}
