/*
 * Runs a full-screen QR scanner on the back camera through the old Camera API and sends a
 * recognised login code to ApproveActivity. The camera starts only when three things hold:
 * AppLock.needsGate is false, camera permission is granted, and the preview surface exists.
 * onResume, onRequestPermissionsResult and surfaceCreated each check what they can, then call
 * startDecoder before openCamera. Preview frames go from onFrame to decode on the "zentelin-qr"
 * thread, then back to the main thread, where the buffer is recycled and onResult checks the text.
 * stopCamera tears down the camera and the decoder thread together on pause or surface loss.
 */
package ir.zentelin.app.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.common.HybridBinarizer

import ir.zentelin.app.R
import ir.zentelin.app.approve.ApproveActivity
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.oval
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.space

import kotlin.math.abs

/**
 * The activity is its own SurfaceHolder callback, so creating and destroying the preview surface
 * directly opens and closes the camera.
 */
class ScanActivity : Activity(), SurfaceHolder.Callback {

    /**
     * Main-thread handler that carries decode results back from the decoder thread and runs the
     * delayed hint reset and navigation.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var container: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var overlay: ScanOverlay
    private lateinit var hint: TextView
    private lateinit var torchButton: FrameLayout

    /**
     * Non-null only between a successful Camera.open and stopCamera; openCamera checks it so a
     * second call does not reopen the camera.
     */
    private var camera: Camera? = null
    private var permissionView: View? = null
    /**
     * Makes sure the system permission dialog is requested at most once per activity instance;
     * later resumes without the permission show the in-app explanation instead.
     */
    private var permissionAsked = false
    /**
     * Tracks the surface callbacks, because the preview needs a live surface for
     * setPreviewDisplay.
     */
    private var surfaceReady = false
    private var torch = false

    private var decodeThread: HandlerThread? = null
    /**
     * Null while the camera is stopped; onFrame drops frames when it finds no decoder.
     */
    private var decoder: Handler? = null
    /**
     * True from posting a frame to the decoder until its result returns on the main thread; while
     * it is true, new frames are skipped.
     */
    private var decoding = false
    /**
     * Set once a valid login QR is accepted, so no second navigation starts; cleared on every
     * onResume.
     */
    private var handled = false
    /**
     * elapsedRealtime of the last rejection feedback, used to limit that feedback to once per 2500
     * ms.
     */
    private var lastRejectAt = 0L

    /**
     * The reader looks only for QR codes; it is used only inside decode, which runs on the decoder
     * thread.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            ),
        )
    }

    /**
     * Builds the whole UI in code: camera surface, overlay, top bar and bottom hint. It does not
     * open the camera; the resume and surface callbacks do that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.init(this)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        container = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        surface = SurfaceView(this).apply { holder.addCallback(this@ScanActivity) }
        container.addView(surface, frame(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))

        overlay = ScanOverlay(this)
        container.addView(overlay, frame(MATCH_PARENT, MATCH_PARENT))

        container.addView(
            row().apply {
                setPadding(dp(8), dp(8), dp(8), 0)
                addView(
                    roundButton(R.drawable.ic_close, "بستن") { finish() },
                )
                addView(space(weight = 1f))
                addView(label("اسکن QR ورود", 16f, Color.WHITE, W.BOLD), lp(WRAP_CONTENT))
                addView(space(weight = 1f))
                // The reference is kept so openCamera can hide the button when there is no torch
                // and toggleTorch can restyle it.
                torchButton = roundButton(R.drawable.ic_flash, "چراغ قوه") { toggleTorch() }
                addView(torchButton)
            },
            frame(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP),
        )

        container.addView(
            column(Gravity.CENTER_HORIZONTAL).apply {
                setPadding(dp(32), 0, dp(32), dp(48))
                addView(
                    label(
                        "QR روی صفحه‌ی ورود سایت را داخل کادر بگیرید",
                        14f,
                        Color.WHITE,
                        W.MEDIUM,
                        Gravity.CENTER,
                    ).apply {
                        background = rounded(this@ScanActivity.dpf(14f), Color.parseColor("#66000000"))
                        setPadding(dp(16), dp(11), dp(16), dp(11))
                        // The hint view is kept so camera errors and rejected codes can replace
                        // its text.
                        this@ScanActivity.hint = this
                    },
                    lp(WRAP_CONTENT),
                )
            },
            frame(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM),
        )

        setContentView(container)
    }

    override fun onResume() {
        super.onResume()
        handled = false
        // While the lock gate is needed, returns with the camera left closed; the next onResume
        // checks again.
        if (AppLock.needsGate(this)) return
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            hidePermission()
            startDecoder()
            if (surfaceReady) openCamera()
        } else if (!permissionAsked) {
            // The flag is set before requesting, so a resume that follows the dialog does not
            // request a second time.
            permissionAsked = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else {
            showPermission()
        }
    }

    override fun onPause() {
        // Stops the camera before super.onPause, so the camera is released whenever the activity
        // leaves the foreground.
        stopCamera()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode != REQUEST_CAMERA) return
        // An empty grantResults array, as with a cancelled request, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            hidePermission()
            startDecoder()
            if (surfaceReady) openCamera()
        } else {
            showPermission()
        }
    }

    private fun showPermission() {
        // Does nothing if the explanation is already shown, so repeated resumes without permission
        // do not stack views.
        if (permissionView != null) return
        val view = column(Gravity.CENTER_HORIZONTAL).apply {
            setBackgroundColor(Palette.bg)
            setPadding(dp(32), 0, dp(32), 0)
            gravity = Gravity.CENTER
            // Being clickable makes this full-screen cover take the taps that would otherwise
            // reach the scanner controls beneath it.
            isClickable = true
            addView(
                FrameLayout(this@ScanActivity).apply {
                    background = oval(Palette.soft)
                    addView(
                        icon(R.drawable.ic_camera, Palette.primary, 30),
                        frame(this@ScanActivity.dp(30), this@ScanActivity.dp(30), Gravity.CENTER),
                    )
                },
                lp(this@ScanActivity.dp(80), this@ScanActivity.dp(80)),
            )
            addView(
                label("دسترسی به دوربین", 19f, Palette.text, W.BOLD, Gravity.CENTER),
                lp().margins(this@ScanActivity.dp(22)),
            )
            addView(
                label(
                    "فینگت برای خواندن QR ورود به دوربین نیاز دارد. تصویری ذخیره یا فرستاده نمی‌شود.",
                    14f,
                    Palette.muted,
                    gravity = Gravity.CENTER,
                    lineSpacing = 1.7f,
                ),
                lp().margins(this@ScanActivity.dp(8)),
            )
            addView(
                button("اجازه از تنظیمات") {
                    // Returning from the settings screen runs onResume, which checks the
                    // permission again and removes this view if it is now granted.
                    AppLock.allowExternal()
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ),
                    )
                },
                lp().margins(this@ScanActivity.dp(28)),
            )
            addView(
                button("بازگشت", FButton.Kind.GHOST) { finish() },
                lp().margins(this@ScanActivity.dp(4)),
            )
        }
        permissionView = view
        container.addView(view, frame(MATCH_PARENT, MATCH_PARENT))
        window.statusBarColor = Palette.bg
        Palette.applySystemBars(this)
    }

    private fun hidePermission() {
        permissionView?.let { container.removeView(it) }
        permissionView = null
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // Clears the system UI flags, restoring the plain black-bar look of the scanner.
        window.decorView.systemUiVisibility = 0
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Covers the case where permission was already granted when onResume ran, but the surface
        // did not exist yet.
        surfaceReady = true
        if (!AppLock.needsGate(this) &&
            checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startDecoder()
            openCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera is stopped here because the preview display it renders to is going away.
        surfaceReady = false
        stopCamera()
    }

    private fun startDecoder() {
        // Idempotent: a thread is created only when none is running, and stopCamera clears it.
        if (decodeThread != null) return
        decodeThread = HandlerThread("zentelin-qr").also { it.start() }
        decoder = Handler(decodeThread!!.looper)
    }

    private fun openCamera() {
        // Skipped when a camera is already open or the activity is closing.
        if (camera != null || isFinishing) return
        // Picks the first back-facing camera; if there is none, for example only a front camera,
        // it falls back to id 0.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { index ->
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(index, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: 0
        // If the camera cannot be opened, camera stays null and only the hint text changes.
        val opened = try {
            Camera.open(cameraId)
        } catch (e: Exception) {
            hint.text = "دوربین در دسترس نیست؛ برنامه‌های دیگری که از دوربین استفاده می‌کنند را ببندید"
            return
        }
        camera = opened
        try {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val degrees = when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Example: a sensor mounted at 90° with display rotation 0 gives 90; with display
            // rotation 90 it gives (90 − 90 + 360) % 360 = 0.
            // A front camera is mirrored, so its angle is counted the other way.
            val displayOrientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - (info.orientation + degrees) % 360) % 360
            } else (info.orientation - degrees + 360) % 360
            opened.setDisplayOrientation(displayOrientation)

            val params = opened.parameters
            // The longer side of the container, or 1920 if layout has not happened yet.
            val target = maxOf(container.width, container.height).takeIf { it > 0 } ?: 1920
            // Keeps sizes of at most 1920×1080 pixels and picks the one whose longer side is
            // closest to the target. With a target of 2340, 1920×1080 (difference 420) beats
            // 1280×720. If no size qualifies, it keeps the current preview size.
            val preview = params.supportedPreviewSizes
                .filter { it.width * it.height <= 1920 * 1080 }
                .minByOrNull { abs(maxOf(it.width, it.height) - target) }
                ?: params.previewSize
            val previewW = preview.width
            val previewH = preview.height
            params.setPreviewSize(previewW, previewH)
            // Prefers continuous focus, then auto focus; otherwise it leaves the camera's default
            // focus mode.
            val focusModes = params.supportedFocusModes ?: emptyList()
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            opened.parameters = params

            // INVISIBLE rather than GONE keeps the 44 dp slot, so the title stays centred between
            // the two weighted spaces.
            torchButton.visibility =
                if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

            // A display orientation of 90 or 270 means the preview's width and height swap on
            // screen.
            fitSurface(previewW, previewH, displayOrientation % 180 != 0)
            opened.setPreviewDisplay(surface.holder)
            // A single reused NV21 buffer; it is handed back after each frame is decoded.
            opened.addCallbackBuffer(ByteArray(previewW * previewH * 3 / 2))
            // The lambda captures previewW and previewH so decode reads the buffer with the size
            // it was allocated for (NV21: w·h·3/2 bytes, for example 3,110,400 for 1920×1080).
            opened.setPreviewCallbackWithBuffer { data, cam -> onFrame(data, cam, previewW, previewH) }
            opened.startPreview()
        } catch (e: Exception) {
            // Any failure after the camera opens releases it through stopCamera, which also ends
            // the decoder thread.
            stopCamera()
            hint.text = "دوربین باز نشد؛ دوباره امتحان کنید"
        }
    }

    /** Scales the surface to cover the container (centre-crop) so the preview is never stretched or squeezed. */
    private fun fitSurface(previewW: Int, previewH: Int, rotated: Boolean) {
        val sensorW = if (rotated) previewH else previewW
        val sensorH = if (rotated) previewW else previewH
        // Before layout the container size is 0, so the surface keeps its MATCH_PARENT size.
        if (container.width <= 0 || container.height <= 0) return
        // Example: a 1920×1080 preview rotated to 1080×1920 in a 1080×2340 container gives scales
        // 1.0 and 1.21875. The larger one makes the surface 1316×2340, so the sides are cropped.
        val scale = maxOf(
            container.width / sensorW.toFloat(),
            container.height / sensorH.toFloat(),
        )
        surface.layoutParams =
            frame((sensorW * scale).toInt(), (sensorH * scale).toInt(), Gravity.CENTER)
    }

    fun stopCamera() {
        // The callback is cleared before stopPreview. Errors from those two calls are ignored, so
        // release still runs.
        camera?.let {
            try {
                it.setPreviewCallbackWithBuffer(null)
                it.stopPreview()
            } catch (e: Exception) {
            }
            it.release()
        }
        camera = null
        torch = false
        // The button shows the torch off again, as it is once the camera is released.
        torchButton.alpha = 0.85f
        torchButton.background = pressable(oval(Color.parseColor("#33FFFFFF")), dpf(22f))
        (torchButton.getChildAt(0) as? ImageView)?.setColorFilter(Color.WHITE)
        // quitSafely lets a decode already posted finish; its result then finds camera !== cam and
        // does not recycle the buffer.
        decodeThread?.quitSafely()
        decodeThread = null
        decoder = null
        // Reset so the next session does not drop every frame because of a decode abandoned here.
        decoding = false
    }

    private fun toggleTorch() {
        val cam = camera ?: return
        try {
            val params = cam.parameters
            // The flag is flipped before the parameters are applied; if applying throws, the catch
            // sets it back to false.
            torch = !torch
            params.flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = params
            torchButton.alpha = if (torch) 1f else 0.85f
            torchButton.background = pressable(
                oval(if (torch) Color.WHITE else Color.parseColor("#33FFFFFF")),
                dpf(22f),
            )
            (torchButton.getChildAt(0) as? ImageView)?.setColorFilter(if (torch) Color.BLACK else Color.WHITE)
        } catch (e: Exception) {
            torch = false
        }
    }

    /** Hands a frame to [decoder] unless one is still being decoded; otherwise returns the buffer to the camera. */
    private fun onFrame(data: ByteArray?, cam: Camera, previewW: Int, previewH: Int) {
        val handler = decoder
        // A skipped frame's buffer goes straight back to the camera. With a single buffer, no
        // further frames arrive until it does.
        if (data == null || handler == null || decoding || handled) {
            data?.let { cam.addCallbackBuffer(it) }
            return
        }
        decoding = true
        // Decoding runs off the main thread. Only the result is posted back, so decoding, handled
        // and camera change only on the main thread.
        handler.post {
            val text = decode(data, previewW, previewH)
            main.post {
                decoding = false
                // Only recycle the buffer of the session that produced it.
                if (camera === cam) cam.addCallbackBuffer(data)
                if (text != null && !handled) onResult(text)
            }
        }
    }

    private fun decode(data: ByteArray, previewW: Int, previewH: Int): String? {
        // A centred square 80% of the shorter side. For 1920×1080: side 864, left 528, top 108.
        val side = (minOf(previewW, previewH) * 0.8f).toInt()
        val left = (previewW - side) / 2
        val top = (previewH - side) / 2
        return try {
            // Only the centred square of the frame is searched.
            val source = PlanarYUVLuminanceSource(
                data, previewW, previewH, left, top, side, side, false,
            )
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            null
        } finally {
            // Clears the reader's state between frames, whether the decode succeeded or failed.
            reader.reset()
        }
    }

    private fun onResult(text: String) {
        // A parse that throws or returns null means the code is not a login code.
        val parsed = runCatching { ApproveActivity.parse(Uri.parse(text.trim())) }.getOrNull()
        if (parsed == null) {
            val now = SystemClock.elapsedRealtime()
            // A foreign QR held in view is decoded again and again; this throttle keeps the
            // vibration and message to once every 2500 ms.
            if (now - lastRejectAt > 2500) {
                lastRejectAt = now
                container.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                hint.text = "این QR مربوط به ورود با فینگت نیست"
                main.postDelayed({ hint.text = "QR روی صفحه‌ی ورود سایت را داخل کادر بگیرید" }, 2500)
            }
            return
        }
        // Set before the 260 ms delay, so results arriving during the success animation do not
        // start a second navigation.
        handled = true
        container.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        overlay.success()
        main.postDelayed(
            {
                startActivity(ApproveActivity.intent(this, parsed.first, parsed.second))
                finish()
                @Suppress("DEPRECATION")
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            },
            260,
        )
    }

    /**
     * Builds a 44 dp circular button with a 20 dp white icon. The LinearLayout params suit the
     * top-bar row it is added to.
     */
    private fun roundButton(res: Int, description: String, onClick: () -> Unit): FrameLayout =
        FrameLayout(this).apply {
            contentDescription = description
            background = pressable(oval(Color.parseColor("#33FFFFFF")), this@ScanActivity.dpf(22f))
            isClickable = true
            addView(icon(res, Color.WHITE, 20), frame(dp(20), dp(20), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            setOnClickListener { onClick() }
        }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others.
         */
        private const val REQUEST_CAMERA = 31
    }
}
