// Stand-in for the WebRTC library (org.webrtc), which cannot be had here for the JVM: only the
// members the call code uses. It renders nothing and plays no sound.
package org.webrtc;

/** Reports frame sizes to its events; draws nothing. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents events;
  private int lastW, lastH, lastRot;
  public SurfaceViewRenderer(android.content.Context context) { super(context); }
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { events = rendererEvents; }
  public void release() { events = null; }
  public void setScalingType(RendererCommon.ScalingType scalingType) {}
  public void setEnableHardwareScaler(boolean enabled) {}
  public void setMirror(boolean mirror) {}
  public void clearImage() {}
  @Override public void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents e = events;
    if (e == null) return;
    int w = frame.getRotatedWidth(), h = frame.getRotatedHeight(), r = frame.getRotation();
    if (lastW == 0) e.onFirstFrameRendered();
    if (w != lastW || h != lastH || r != lastRot) { lastW = w; lastH = h; lastRot = r; e.onFrameResolutionChanged(w, h, r); }
  }
}
