/*
 * Holds the call's camera and screen-share video pipelines as process-wide state, and both
 * pipelines share one lazily created EGL context. start picks a camera with front-facing preferred
 * and a format from RAM and core count. It then wires capturer, SurfaceTextureHelper, VideoSource
 * and VideoTrack together and sinks the track into the local Proxy; pause and switchCamera act on
 * that capturer, and stop disposes it all. startScreen builds the same chain from a
 * MediaProjection intent, sized from the real display, and registers a display listener that
 * resizes capture on rotation until stopScreen unregisters it.
 */
package ir.zentelin.app.call

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Process-wide video plumbing: one EGL context, one camera track, one screen
 * track, and the renderer proxies the UI subscribes to.
 */
object CallVideo {

    /**
     * Created on first use by egl(); both the camera and screen SurfaceTextureHelpers are built
     * from this one context.
     */
    private var eglBase: EglBase? = null
    private var capturer: CameraVideoCapturer? = null
    private var source: VideoSource? = null
    private var helper: SurfaceTextureHelper? = null

    /**
     * Assigned only after every step of start succeeded, so non-null means the camera pipeline is
     * fully built; on and the early return in start both read it.
     */
    var track: VideoTrack? = null
        private set

    /**
     * Separate from track because pause stops capture while the track stays alive; pause and stop
     * read it so stopCapture is not issued on an already stopped capturer.
     */
    private var capturing = false

    /** Current camera format, chosen per device by [pickFormat]. */
    class Format(val width: Int, val height: Int, val fps: Int)
    /**
     * Default until start replaces it with pickFormat's result; pause reuses it when restarting
     * capture.
     */
    private var format = Format(960, 540, 24)
    /**
     * Every format pickFormat returns is landscape (width greater than height), so height is the
     * short side, e.g. 720 for the high tier.
     */
    val shortSide: Int get() = format.height

    /** Renderer proxies; the camera track feeds [local]. */
    val local = Proxy()
    /**
     * Only local is given a track here (in start); remote and remoteScreen only pass frames on
     * once something outside this object feeds them.
     */
    val remote = Proxy()
    val remoteScreen = Proxy()

    val on: Boolean get() = track != null
    /**
     * True by default and reset to true by stop; start sets it from the chosen device and
     * switchCamera from the switch result.
     */
    var front: Boolean = true
        private set

    /**
     * Synchronized so two threads making the first call cannot each create a separate context.
     */
    @Synchronized
    fun egl(): EglBase = eglBase ?: EglBase.create().also { eglBase = it }

    /** Pick a capture format by both RAM and core count. */
    private fun pickFormat(ctx: Context): Format {
        // If the ActivityManager lookup fails, mem stays zeroed, totalGb is 0 and the low tier is
        // chosen.
        val mem = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mem)
        // Bytes to GiB. With 6 GiB and 8 cores the result is 720p@30; with 4 GiB and 8 cores it is
        // 540p@24; with 4 GiB and 4 cores it is 360p@20. Both thresholds must hold for a tier.
        val totalGb = mem.totalMem / 1_073_741_824.0
        val cores = Runtime.getRuntime().availableProcessors()
        return when {
            // High: 720p@30.
            totalGb >= 5.2 && cores >= 8 -> Format(1280, 720, 30)
            // Mid: 540p@24.
            totalGb >= 2.6 && cores >= 6 -> Format(960, 540, 24)
            // Low: 360p@20.
            else -> Format(640, 360, 20)
        }
    }

    fun start(context: Context, factory: PeerConnectionFactory): Boolean {
        // Repeated calls while the camera runs return true without opening it again.
        if (track != null) return true
        // The application context is what the capturer and pickFormat receive, so the singleton
        // does not keep the caller's context.
        val app = context.applicationContext
        return try {
            val enumerator: CameraEnumerator = when {
                // Camera2 when the device supports it; otherwise Camera1 with capture to texture
                // enabled.
                Camera2Enumerator.isSupported(app) -> Camera2Enumerator(app)
                else -> Camera1Enumerator(true)
            }
            val names = enumerator.deviceNames
            // Prefers a front-facing device, else the first listed; with no cameras at all it
            // returns false before allocating anything.
            val name = names.firstOrNull { enumerator.isFrontFacing(it) }
                ?: names.firstOrNull()
                ?: return false
            val cap = enumerator.createCapturer(name, null) ?: return false
            // Read from the chosen device, so it is false on a device with only a back camera.
            front = enumerator.isFrontFacing(name)

            val fmt = pickFormat(app)
            format = fmt
            val src = factory.createVideoSource(false)
            val h = SurfaceTextureHelper.create("zentelin-camera", egl().eglBaseContext)
            // Stored before initialize, so stop() can dispose them if a step below throws.
            capturer = cap
            source = src
            helper = h
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture.
            cap.initialize(h, app, src.capturerObserver)
            cap.startCapture(fmt.width, fmt.height, fmt.fps)
            // Makes the source emit the chosen size and rate even if the camera delivers a
            // different format.
            src.adaptOutputFormat(fmt.width, fmt.height, fmt.fps)

            val vTrack = factory.createVideoTrack("zentelin-video", src)
            vTrack.addSink(local)

            track = vTrack
            capturing = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "camera start", e)
            // Resets the stored fields and front to their defaults.
            stop()
            false
        }
    }

    /**
     * Stop or restart camera capture. The shared track stays alive, so resuming
     * restarts capture into the same track.
     */
    fun pause(paused: Boolean) {
        val cap = capturer ?: return
        // Example: paused=true while capturing=true compares true with false, so it proceeds;
        // paused=true while already stopped compares true with true and returns.
        if (paused == !capturing) return    // already in the requested state
        runCatching {
            if (paused) cap.stopCapture()
            else cap.startCapture(format.width, format.height, format.fps)
            // Only flips when the call did not throw, so a failed restart leaves the state as
            // stopped.
            capturing = !paused
        }.onFailure { Log.w(TAG, "camera pause=$paused", it) }
    }

    /**
     * done runs only on a successful switch; on error it is not called and the failure is only
     * logged.
     */
    fun switchCamera(done: (front: Boolean) -> Unit) {
        val cap = capturer ?: return
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                front = isFront
                done(isFront)
            }
            override fun onCameraSwitchError(error: String?) {
                Log.w(TAG, "switch camera: $error")
            }
        })
    }

    // ---- Screen share ---------------------------------------------------
    // Frame rate for the screen. Resolution is NOT a constant: it's computed from
    // the actual display (see [captureSize], [watchRotation]).
    private const val SCREEN_FPS = 15

    // Cap on the larger screen dimension; aspect is preserved.
    private const val SCREEN_LONG = 1280

    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenSource: VideoSource? = null
    private var screenHelper: SurfaceTextureHelper? = null
    var screenTrack: VideoTrack? = null
        private set

    // Display watcher — re-applies the capture size when the screen rotates,
    // without restarting the capture.
    private var displays: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    // The capture size currently in use; a rotation that doesn't change it is a no-op.
    private var screenSize: Pair<Int, Int> = 0 to 0

    val sharing: Boolean get() = screenTrack != null

    /**
     * The capture size for the current display orientation, aspect preserved and
     * capped on the long side.
     */
    private fun captureSize(ctx: Context): Pair<Int, Int> {
        val m = DisplayMetrics()
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
        if (display != null) {
            // Real metrics include system bar areas; without a display the resources' metrics are
            // used instead.
            @Suppress("DEPRECATION")
            display.getRealMetrics(m)
        } else {
            m.setTo(ctx.resources.displayMetrics)
        }
        // Scale so the larger side is SCREEN_LONG, but never upscale a small screen.
        val scale = minOf(1f, SCREEN_LONG.toFloat() / maxOf(m.widthPixels, m.heightPixels).coerceAtLeast(1))
        // Round down to even dimensions.
        val w = (m.widthPixels * scale).toInt() and 1.inv()
        val h = (m.heightPixels * scale).toInt() and 1.inv()
        return w to h
    }

    /**
     * Start capturing the screen with the MediaProjection [permission] intent. The
     * capture is re-sized as the display turns. Returns false if capture couldn't start.
     */
    fun startScreen(
        context: Context,
        factory: PeerConnectionFactory,
        permission: Intent,
        onStopped: () -> Unit,
    ): Boolean {
        // Repeated calls while sharing return true without starting another capture.
        if (screenTrack != null) return true
        val app = context.applicationContext
        return try {
            val cap = ScreenCapturerAndroid(permission, object : MediaProjection.Callback() {
                // Only forwards the projection stop to the caller; this object does not tear
                // itself down here.
                override fun onStop() = onStopped()
            })
            // true marks the source as screencast content.
            val src = factory.createVideoSource(true)
            val h = SurfaceTextureHelper.create("zentelin-screen", egl().eglBaseContext)
            // Stored before initialize, so stopScreen can dispose them if a step below throws.
            screenCapturer = cap
            screenSource = src
            screenHelper = h
            cap.initialize(h, app, src.capturerObserver)
            val (w, hh) = captureSize(app)
            cap.startCapture(w, hh, SCREEN_FPS)
            // Recorded before the listener exists so the first display change is compared against
            // the started size.
            screenSize = w to hh

            // The screen track is not added to any Proxy here.
            screenTrack = factory.createVideoTrack("zentelin-screen", src)
            // Registered last, only once capture has started.
            watchRotation(app)
            true
        } catch (e: Exception) {
            Log.e(TAG, "screen start", e)
            stopScreen()
            false
        }
    }

    /** Re-size the capture whenever the screen rotates so both axes stay whole. */
    private fun watchRotation(app: Context) {
        // Without a DisplayManager no listener is set and capture keeps its starting size.
        val dm = app.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayChanged(displayId: Int) {
                if (displayId != Display.DEFAULT_DISPLAY) return
                val cap = screenCapturer ?: return
                val size = captureSize(app)
                // Skips duplicate or zero sizes; a turn from 1280x576 to 576x1280 differs, so the
                // capture format is changed in place without restarting.
                if (size == screenSize || size.first <= 0 || size.second <= 0) return
                screenSize = size
                runCatching { cap.changeCaptureFormat(size.first, size.second, SCREEN_FPS) }
                    .onFailure { Log.w(TAG, "screen rotate", it) }
            }
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
        }
        // Callbacks arrive on the main thread; a failed registration is ignored, but the fields
        // are still set so stopScreen will try to unregister.
        runCatching { dm.registerDisplayListener(listener, Handler(Looper.getMainLooper())) }
        displays = dm
        displayListener = listener
    }

    fun stopScreen() {
        // The listener is removed first; it also returns early once screenCapturer is null.
        displayListener?.let { l -> runCatching { displays?.unregisterDisplayListener(l) } }
        displayListener = null
        displays = null
        // Capture is stopped before disposal. Each step is wrapped so one failure does not skip
        // the rest, and the nulls make repeated calls harmless.
        runCatching { screenCapturer?.stopCapture() }
        runCatching { screenCapturer?.dispose() }
        screenCapturer = null
        runCatching { screenTrack?.dispose() }
        screenTrack = null
        runCatching { screenSource?.dispose() }
        screenSource = null
        runCatching { screenHelper?.dispose() }
        screenHelper = null
    }

    fun stop() {
        // Skipped when pause already stopped capture.
        if (capturing) runCatching { capturer?.stopCapture() }
        capturing = false
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { track?.dispose() }
        track = null
        runCatching { source?.dispose() }
        source = null
        runCatching { helper?.dispose() }
        helper = null
        front = true
    }

    /** Indirection so the renderer can be retargeted across peer connections. */
    class Proxy : VideoSink {
        /**
         * Volatile because frames arrive on the capture thread while the UI may retarget from
         * another; a null target drops the frame.
         */
        @Volatile private var target: VideoSink? = null
        fun setTarget(sink: VideoSink?) { target = sink }
        override fun onFrame(frame: VideoFrame) { target?.onFrame(frame) }
    }

    private const val TAG = "ZentelinVideo"
}
