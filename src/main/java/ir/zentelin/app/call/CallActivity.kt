/*
 * Runs the full-screen call screen and redraws it from CallManager state: onCreate subscribes with
 * listen, and every state, plus a 500 ms tick while the call is active, goes through render.
 * render updates name, status and notices, routes the CallVideo sinks to three
 * SurfaceViewRenderers through renderVideo, holds a proximity wake lock, and rebuilds the button
 * panel only when the phase or the filmed mode changes. Calls enter through handle, which dials or
 * answers, first asking for any missing permissions and resuming the pending dial or answer in
 * onRequestPermissionsResult. The flag launching stops the screen from entering picture-in-picture
 * while a permission dialog, app settings or the screen-capture prompt is in front, and onResume
 * clears it again.
 */
package ir.zentelin.app.call

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import ir.zentelin.app.R
import ir.zentelin.app.contacts.Contacts
import ir.zentelin.app.contacts.Photos
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Palette.withAlpha
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.oval
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import java.util.Locale
import kotlin.math.max

class CallActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var smallVideo: SurfaceViewRenderer
    private lateinit var smallFrame: View
    private lateinit var bigVideo: SurfaceViewRenderer
    private lateinit var scrimTop: View
    private lateinit var scrimBottom: View
    private lateinit var avatar: AvatarView
    private lateinit var nameText: TextView
    private lateinit var numberText: TextView
    private lateinit var statusText: TextView
    /**
     * Connection-quality indicator beside the status text; render shows it only while the call is
     * ACTIVE, not reconnecting, and quality is above zero.
     */
    private lateinit var bars: QualityBars
    private lateinit var hintText: TextView
    private val main = Handler(Looper.getMainLooper())
    /**
     * Becomes true on the first non-IDLE render. After that, an IDLE state closes the task, and
     * the dial timeout no longer closes the screen.
     */
    private var seenCall = false
    /**
     * True while this activity has opened a permission dialog, app settings or the screen-capture
     * prompt; enterPip refuses while it is set, and onResume clears it.
     */
    private var launching = false
    /**
     * Set only from onPictureInPictureModeChanged; render, renderVideo and showChrome read it to
     * hide tiles, scrims and controls while in picture-in-picture.
     */
    private var inPip = false
    /**
     * Set when answer had to ask for permissions first; the REQUEST_MIC result then accepts the
     * call instead of dialing.
     */
    private var pendingAnswer = false
    /**
     * Button references are nullable because renderControls discards and rebuilds them;
     * updateToggles only touches the ones that the current layout created.
     */
    private var muteButton: Toggle? = null
    private var speakerButton: Toggle? = null
    private var cameraButton: Toggle? = null
    private var flipButton: View? = null
    private var screenButton: Toggle? = null
    private var videoRow: View? = null
    private var tray: View? = null
    private var hangButton: View? = null
    private var handle: View? = null
    /**
     * Encrypted-call caption row at the top; hidden in picture-in-picture and faded together with
     * the other controls.
     */
    private lateinit var caption: View
    private lateinit var head: View
    private lateinit var faceVideo: SurfaceViewRenderer
    private lateinit var faceFrame: View
    private lateinit var rings: Rings
    private lateinit var portrait: View
    private lateinit var glow: View
    private lateinit var noticeText: TextView
    private lateinit var captionText: TextView
    // شماره‌ی مخاطبی که برایش عکس خواسته‌ایم — تا هر render دوباره عکس را پیدا نکنیم.
    private var shownPeer = ""
    // ابعاد فریم ویدیوی بزرگ با درنظر گرفتن چرخش؛ از رشته‌ی رندر نوشته می‌شوند.
    @Volatile private var bigFrameW = 0
    @Volatile private var bigFrameH = 0
    /**
     * Whether the big renderer currently uses aspect-fit; baseSize only letterboxes the frame when
     * this is true.
     */
    private var bigFit = false
    // رندرر بزرگ تصویری نشان می‌دهد و زوم می‌شود.
    private var zoomable = false
    /**
     * Container that renderControls empties and refills with the layout for the current phase and
     * mode.
     */
    private lateinit var controls: FrameLayout
    /**
     * Whether the controls are currently shown; in filmed mode they hide after CHROME_MS and come
     * back on a tap.
     */
    private var chrome = true
    /**
     * Phase and filmed mode of the last control rebuild; both start null, so the first render
     * always counts as a change.
     */
    private var shownPhase: CallManager.Phase? = null
    private var shownFilmed: Boolean? = null

    /**
     * Posted by armChrome and removed by showChrome, so at most one pending auto-hide exists at a
     * time.
     */
    private val hideChrome = Runnable { showChrome(false) }
    /**
     * Video flag of the dial request, kept so that dial still knows it after a permission
     * round-trip.
     */
    private var dialVideo = false

    // شماره و نامی که تا پاسخ پرسش مجوز منتظر تماس می‌مانند.
    private var pendingDial: Pair<String, String?>? = null
    /**
     * Redraws every 500 ms so the call timer advances. It reposts itself only while the phase is
     * ACTIVE, and render removes it before posting it again, so only one chain runs.
     */
    private val tick = object : Runnable {
        override fun run() {
            render(CallManager.state)
            if (CallManager.state.phase == CallManager.Phase.ACTIVE) main.postDelayed(this, 500)
        }
    }
    /**
     * Held in a field so that unlisten in onDestroy receives the same function instance that
     * listen registered.
     */
    private val onState: (CallManager.CallUi) -> Unit = { render(it) }

    /**
     * Order matters: the views from build must exist before initRenderers and render touch them,
     * and if the intent carries nothing and no call is in progress, the activity finishes before
     * it ever listens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallManager.init(this)
        Palette.init(this)
        // On API 27 and above the activity methods replace the window flags, so the call can show
        // over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // The screen stays on for the whole time the activity is shown, not only during video.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Bar colours match the two ends of the background gradient set in build.
        window.statusBarColor = TOP
        window.navigationBarColor = BOTTOM
        window.decorView.systemUiVisibility = 0

        // build assigns every lateinit view field, so it has to run before any other method reads
        // them.
        setContentView(build())
        initRenderers()
        // handle returns false for an intent with neither an answer action nor a phone extra; such
        // a launch is kept only if a call is already busy.
        if (!handle(intent) && !CallManager.state.busy) {
            finish(); return
        }
        CallManager.listen(onState)
        render(CallManager.state)
    }

    /**
     * An intent delivered to the live activity is handled the same way, but its result is ignored,
     * because the screen is already up.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        // Tells CallManager whether the call screen is on screen; onStop reports false again.
        CallManager.visible(true)
    }

    /**
     * Returning here ends any launched dialog or settings trip. If the user came back from app
     * settings, a newly granted microphone unmutes a muted call and a newly granted camera turns
     * the camera on.
     */
    override fun onResume() {
        super.onResume()
        launching = false
        if (openedMicSettings) {
            openedMicSettings = false
            if (hasMic() && CallManager.state.busy && CallManager.state.muted) {
                CallManager.micGranted()
            }
        }
        if (openedCamSettings) {
            openedCamSettings = false
            if (hasCamera() && CallManager.state.inCall && !CallManager.state.camera) {
                CallManager.toggleCamera()
            }
        }
        // While the screen shows an incoming call, the separate incoming-call notification is
        // removed.
        if (CallManager.state.phase == CallManager.Phase.INCOMING) CallNotifier.cancelIncoming(this)
    }

    /**
     * When an incoming call is hidden without finishing, a screen that is off silences the ring;
     * otherwise the incoming notification is posted again, and a failure there is swallowed.
     */
    override fun onStop() {
        super.onStop()
        CallManager.visible(false)
        val s = CallManager.state
        if (!isFinishing && s.phase == CallManager.Phase.INCOMING) {
            val power = getSystemService(PowerManager::class.java)
            if (power != null && !power.isInteractive) CallManager.silence()
            else runCatching { CallNotifier.incoming(this, s) }
        }
    }

    /**
     * Leaving with the Home button tries picture-in-picture; enterPip does nothing unless canPip
     * allows it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPip()
    }

    /**
     * Back goes to picture-in-picture when possible and only otherwise falls through to the normal
     * back behaviour.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!enterPip()) super.onBackPressed()
    }

    /**
     * Picture-in-picture is offered only in filmed mode during a call on devices that report the
     * feature; audio-only calls never enter it.
     */
    private fun canPip(): Boolean =
        Build.VERSION.SDK_INT >= 26 && shownFilmed == true &&
            CallManager.state.inCall &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * A shared peer screen gets a 16:9 window and camera video gets 9:16. From API 31, auto-enter
     * lets the system switch to picture-in-picture on its own, and render passes the filmed mode
     * here so auto-enter follows it.
     */
    private fun pipParams(auto: Boolean): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < 26) return null
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(if (bigScreen) Rational(16, 9) else Rational(9, 16))
        if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(auto)
        return b.build()
    }

    /**
     * Returns false without trying when already in picture-in-picture, while launching, or when
     * canPip refuses; runCatching turns an exception from the system call into false.
     */
    private fun enterPip(): Boolean {
        if (inPip || launching || !canPip() || Build.VERSION.SDK_INT < 26) return false
        return runCatching { enterPictureInPictureMode(pipParams(true)!!) }.getOrDefault(false)
    }

    /**
     * Inside picture-in-picture only the video stays, so controls, name block and caption are
     * removed. Entering resets zoom so the whole frame fits the small window, leaving shows the
     * controls again, and the final render re-evaluates tiles and scrims with the new inPip value.
     */
    override fun onPictureInPictureModeChanged(entering: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(entering, newConfig)
        inPip = entering
        controls.visibility = if (entering) View.GONE else View.VISIBLE
        head.visibility = if (entering) View.GONE else View.VISIBLE
        caption.visibility = if (entering) View.GONE else View.VISIBLE
        if (entering) resetZoom() else showChrome(true)
        render(CallManager.state)
    }

    /**
     * A rotation changes the root size, so any zoom is dropped, and the auto-hide timer restarts
     * if the filmed controls are showing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resetZoom()
        if (chrome && shownFilmed == true && !inPip) armChrome()
    }

    /**
     * Unlistening first keeps late state pushes from reaching released renderers. Clearing the
     * handler drops the tick, the auto-hide, the dial timeout and any delayed rating at once.
     */
    override fun onDestroy() {
        CallManager.unlisten(onState)
        main.removeCallbacksAndMessages(null)
        rings.stop()
        setProximity(false)
        releaseRenderers()
        super.onDestroy()
    }

    // ─────────────────────────── ورود به تماس

    private fun handle(intent: Intent?): Boolean {
        // Returns true for any call request, even one ignored because a call is already busy. The
        // answer action and the phone and video extras are cleared, so the same Intent object
        // cannot answer or dial a second time if it is handled again.
        if (intent == null) return false
        if (intent.action == ACTION_ANSWER) {
            intent.action = null
            answer(); return true
        }
        val phone = intent.getStringExtra(EXTRA_PHONE) ?: return false
        intent.removeExtra(EXTRA_PHONE)
        val name = intent.getStringExtra(EXTRA_NAME)
        val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
        intent.removeExtra(EXTRA_VIDEO)
        // With a call already in progress the new number is dropped, and true keeps the screen
        // open on the existing call.
        if (CallManager.state.busy) return true
        dialVideo = video
        // When permissions are missing, the number and name wait in pendingDial, and the
        // REQUEST_MIC result dials them.
        if (needsPermissions(video)) {
            pendingDial = phone to name
            askPermissions(video)
        } else {
            dial(phone, name)
        }
        return true
    }

    /**
     * Starts the call with the video flag saved by handle. If after 3000 ms render has never seen
     * a non-IDLE phase and CallManager is not busy, the screen closes instead of staying empty.
     */
    private fun dial(phone: String, name: String?) {
        CallManager.start(phone, name, dialVideo)
        // اگر تا سه ثانیه تماسی شکل نگرفت، صفحه را ببند
        main.postDelayed({
            if (!seenCall && !CallManager.state.busy) finish()
        }, 3000)
    }

    /**
     * Also reachable from other classes; the answer keys in swipe call it as well. A video call
     * asks for the camera along with the other call permissions before it is accepted.
     */
    internal fun answer() {
        val video = CallManager.state.video
        if (needsPermissions(video)) {
            pendingAnswer = true
            askPermissions(video)
        } else {
            CallManager.accept()
        }
    }

    // ─────────────────────────── مجوز

    private var pendingCamera = false
    /**
     * Set just before sending the user to app settings for the camera; onResume reads and clears
     * it.
     */
    private var openedCamSettings = false
    private fun hasCamera(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Turning the camera off, or on with permission already granted, goes straight to
     * toggleCamera. Otherwise it asks, or sends the user to settings once the system no longer
     * shows the dialog.
     */
    private fun camera() {
        if (CallManager.state.camera || hasCamera()) {
            CallManager.toggleCamera(); return
        }
        // اگر سیستم دیگر پرسش را نشان ندهد، کاربر را به تنظیمات برنامه بفرست.
        val prefs = getSharedPreferences("zentelin_call", MODE_PRIVATE)
        // The rationale check also returns false before the first request, so the stored cam_asked
        // flag is what tells a permanent denial apart from never having asked.
        if (prefs.getBoolean("cam_asked", false) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        ) {
            Toast.makeText(
                this, "اجازه‌ی دوربین داده نشد؛ از تنظیمات برنامه روشنش کنید",
                Toast.LENGTH_LONG,
            ).show()
            // Both flags are set before startActivity so that leaving for settings does not
            // trigger picture-in-picture, and onResume can then check whether the camera was
            // granted.
            launching = true
            openedCamSettings = true
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                )
            )
            return
        }
        // The flag is written before the request, so a later denial with no rationale is read as a
        // permanent denial.
        prefs.edit().putBoolean("cam_asked", true).apply()
        // Makes the REQUEST_CAMERA result act only on a request that camera made.
        pendingCamera = true
        launching = true
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    private var openedMicSettings = false
    /**
     * Only unmuting without microphone permission needs a request; muting, and unmuting with
     * permission granted, just toggle. The settings path mirrors camera, using mic_asked.
     */
    private fun mute() {
        if (CallManager.state.muted && !hasMic()) {
            val prefs = getSharedPreferences("zentelin_call", MODE_PRIVATE)
            if (prefs.getBoolean("mic_asked", false) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            ) {
                Toast.makeText(
                    this, "اجازه‌ی میکروفون داده نشد؛ از تنظیمات برنامه روشنش کنید",
                    Toast.LENGTH_LONG,
                ).show()
                launching = true
                openedMicSettings = true
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    )
                )
                return
            }
            prefs.edit().putBoolean("mic_asked", true).apply()
            launching = true
            // Uses its own request code so the result calls micGranted for the live call instead
            // of resuming a pending dial or answer.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC_LIVE)
        } else {
            CallManager.toggleMute()
        }
    }

    private fun hasMic(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Microphone, and the camera for video, are always required. Bluetooth connect (API 31 and
     * above) blocks only until it has been asked once; for example, with microphone and camera
     * granted, Bluetooth denied and bt_asked stored, this returns false and the call goes ahead.
     */
    private fun needsPermissions(video: Boolean = false): Boolean {
        if (!hasMic()) return true
        if (video && !hasCamera()) return true
        if (Build.VERSION.SDK_INT < 31) return false
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        )
            return false
        // اجازه‌ی بلوتوث را فقط یک‌بار می‌پرسیم
        val prefs = getSharedPreferences("zentelin_call", MODE_PRIVATE)
        return !prefs.getBoolean("bt_asked", false)
    }

    /**
     * Every asked flag is stored before the dialog appears, so the later rationale checks in
     * camera and mute treat these permissions as already asked.
     */
    private fun askPermissions(video: Boolean = false) {
        val editor = getSharedPreferences("zentelin_call", MODE_PRIVATE).edit()
        editor.putBoolean("bt_asked", true)
        editor.putBoolean("mic_asked", true)
        if (video) editor.putBoolean("cam_asked", true)
        editor.apply()
        launching = true // پرسش مجوز نباید برنامه را به حالت PiP ببرد
        // One request code covers the whole set; the result handler finds the microphone by name
        // because the array order depends on the SDK level and the video flag.
        requestPermissions(
            if (video) CALL_PERMISSIONS + Manifest.permission.CAMERA else CALL_PERMISSIONS,
            REQUEST_MIC,
        )
    }

    /**
     * Results are routed by the request code: a live microphone request, a camera toggle, or the
     * permissions for a pending dial or answer. Any other code is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode == REQUEST_MIC_LIVE) {
            // An empty result array, as from a cancelled dialog, has no first element and so
            // counts as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                CallManager.micGranted()
            } else {
                Toast.makeText(
                    this, "اجازه‌ی میکروفون داده نشد؛ از تنظیمات برنامه روشنش کنید",
                    Toast.LENGTH_LONG,
                ).show()
                // No rationale right after a denial means the system will not ask again, so the
                // user is sent to app settings and onResume re-checks there.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    launching = true
                    openedMicSettings = true
                    startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ))
                }
            }
            return
        }
        if (requestCode == REQUEST_CAMERA) {
            // A camera result arriving with pendingCamera unset changes nothing, apart from
            // clearing the flag.
            if (pendingCamera && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) CallManager.toggleCamera()
            else if (pendingCamera) {
                Toast.makeText(
                    this,
                    "اجازه‌ی دوربین داده نشد؛ از تنظیمات برنامه روشنش کنید",
                    Toast.LENGTH_LONG,
                ).show()
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    launching = true
                    openedCamSettings = true
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ),
                    )
                }
            }
            pendingCamera = false
            return
        }
        if (requestCode != REQUEST_MIC) return
        // The microphone is looked up by name; a missing entry or a missing grant both make micOk
        // false.
        val micIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        val micOk = micIndex >= 0 && grantResults.getOrNull(micIndex) == PackageManager.PERMISSION_GRANTED
        // The pending number is taken and cleared before dialing, so a repeated result cannot dial
        // twice.
        val pending = pendingDial
        pendingDial = null
        // A pending answer takes priority over a pending dial. The call proceeds even when the
        // microphone was refused, and the toast then tells the user how to turn it on.
        if (pendingAnswer) {
            pendingAnswer = false
            CallManager.accept()
        } else pending?.let { dial(it.first, it.second) }
        if (!micOk) {
            Toast.makeText(
                this,
                "تماس بدون میکروفون وصل شد؛ برای صحبت روی دکمه‌ی میکروفون بزنید",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // ─────────────────────────── نما

    private fun build(): View {
        // Children are added back to front: the big peer video, the scrims, the glow, the caption,
        // the name block, the two video tiles, the floating notice, and last the controls with
        // their elevation.
        val ctx = this
        val shell = FrameLayout(ctx).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(TOP, BOTTOM),
            )
            clipChildren = false
            clipToPadding = false
        }
        // The field must point at the shell before any gesture or layout callback fires, because
        // applyZoom, placeTile and snapTile read root directly.
        root = shell
        bindGestures(shell)

        // ── ویدیوی بزرگ مخاطب — پشت همه چیز ──
        bigVideo = SurfaceViewRenderer(ctx).apply { visibility = View.GONE }
        // The big renderer starts hidden; renderVideo shows it only while it has a video source.
        shell.addView(bigVideo, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Dark gradients at top and bottom keep the text and buttons readable over video; they
        // stay GONE until renderVideo shows them in filmed mode.
        scrimTop = View(ctx).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(withAlpha(Color.BLACK, .55f), Color.TRANSPARENT),
            )
            visibility = View.GONE
        }
        shell.addView(scrimTop, frame(ViewGroup.LayoutParams.MATCH_PARENT, dp(260), Gravity.TOP))
        scrimBottom = View(ctx).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(withAlpha(Color.BLACK, .60f), Color.TRANSPARENT),
            )
            visibility = View.GONE
        }
        shell.addView(scrimBottom, frame(ViewGroup.LayoutParams.MATCH_PARENT, dp(300), Gravity.BOTTOM))

        // هاله‌ی محو پشت عکس مخاطب
        glow = View(ctx).apply {
            // Radial gradient of 180 dp that fades to fully transparent; renderVideo hides it
            // whenever video fills the screen.
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = dpf(180f)
                colors = intArrayOf(withAlpha(GLOW, .24f), withAlpha(GLOW, 0f))
            }
        }
        shell.addView(
            glow,
            frame(dp(360), dp(360), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
                topMargin = dp(20)
            },
        )

        // Its text is replaced in every render with the call type, screen-share state and
        // Bluetooth headset suffix.
        captionText = label(
            "تماس صوتی فینگت",
            11f,
            withAlpha(Color.WHITE, .50f),
            W.MEDIUM,
            lineSpacing = 1.1f,
        )
        caption = ctx.row(Gravity.CENTER).apply {
            addView(
                ctx.icon(
                    R.drawable.ic_lock,
                    withAlpha(Color.WHITE, .42f),
                    11,
                ),
                lp(dp(11), dp(11)),
            )
            addView(
                captionText,
                lp(WRAP).margins(0, 0, dp(5)),
            )
        }
        shell.addView(
            caption,
            frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                .apply { topMargin = dp(26) },
        )

        // ── هویت وسط صفحه ──
        head = ctx.column(Gravity.CENTER_HORIZONTAL).apply {
            // The 176 dp frame holds the rings behind the 104 dp avatar. The rings start at a 52
            // dp radius, the avatar edge, and grow to about 84 dp, which still fits inside the 88
            // dp half-width.
            val picture = FrameLayout(ctx)
            portrait = picture
            rings = Rings(ctx)
            picture.addView(rings, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            avatar = AvatarView(ctx).apply {
                tone(withAlpha(Color.WHITE, .09f), Color.WHITE, withAlpha(Color.WHITE, .14f))
            }
            picture.addView(avatar, frame(dp(AVATAR), dp(AVATAR), Gravity.CENTER))
            addView(picture, lp(dp(176), dp(176)))
            // Single line with an end ellipsis, so long names do not push the status row down.
            nameText = label("", 25f, Color.WHITE, W.BLACK, Gravity.CENTER, 1.3f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
            addView(nameText, lp().margins(dp(10)))
            numberText = label("", 13f, withAlpha(Color.WHITE, .50f), W.MEDIUM, Gravity.CENTER, 1.2f)
            addView(numberText, lp().margins(dp(6)))
            statusText = label("", 15f, withAlpha(Color.WHITE, .82f), W.MEDIUM, Gravity.CENTER, 1.2f)
            bars = QualityBars(ctx)
            addView(ctx.row(Gravity.CENTER).apply {
                addView(bars, lp(dp(16), dp(13)).margins(0, 0, 0, dp(8)))
                addView(statusText, lp(WRAP))
            }, lp().margins(dp(18)))
            // Notice inside the name block, used when no video fills the screen; noticeText below
            // is the copy shown over video.
            hintText = noticeChip()
            addView(hintText, lp(WRAP).margins(dp(12)))
        }
        shell.addView(head, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = dp(84); leftMargin = dp(24); rightMargin = dp(24)
        })

        // ── دو کارت ویدیوی کوچک و کشیدنی ──
        smallVideo = SurfaceViewRenderer(ctx)
        // Tapping the own-camera tile switches cameras. Each tile's tag holds its corner, and
        // placeTile reads it.
        smallFrame = tile(smallVideo, "چرخش دوربین") { CallManager.switchCamera() }.apply { tag = CORNER_TOP_END }
        faceVideo = SurfaceViewRenderer(ctx)
        faceFrame = tile(faceVideo, null, null).apply { tag = CORNER_TOP_START }
        // کارت دوربین خودمان بعد از کارت چهره اضافه می‌شود تا رویش بنشیند.
        shell.addView(faceFrame, frame(dp(TILE_W), dp(TILE_H), Gravity.TOP or Gravity.LEFT))
        // Added after the face tile so it is drawn on top where the two overlap.
        shell.addView(smallFrame, frame(dp(TILE_W), dp(TILE_H), Gravity.TOP or Gravity.LEFT))
        // Tile positions are absolute translations, so they are recomputed whenever the root
        // changes size, for example after rotation.
        shell.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) {
                placeTile(smallFrame, animate = false)
                placeTile(faceFrame, animate = false)
            }
        }

        // Bottom margin of 236 dp keeps the floating notice above the controls panel.
        noticeText = noticeChip()
        shell.addView(
            noticeText,
            frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                .apply { bottomMargin = dp(236); leftMargin = dp(24); rightMargin = dp(24) },
        )

        // Children may draw outside the bounds so that pressed buttons, scaled by press, are not
        // clipped.
        controls = FrameLayout(ctx).apply {
            clipChildren = false
            clipToPadding = false
            elevation = dpf(24f)
        }
        shell.addView(
            controls,
            frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                bottomMargin = dp(52)
                leftMargin = dp(28); rightMargin = dp(28)
            },
        )
        return shell
    }

    private fun render(state: CallManager.CallUi) {
        // IDLE closes the whole task only after a call has been displayed; before that, the dial
        // timeout decides whether the screen closes.
        if (state.phase == CallManager.Phase.IDLE) {
            if (seenCall) finishAndRemoveTask()
            return
        }
        seenCall = true

        // The photo is looked up only when the peer changes: the avatar is first set without a
        // bitmap, then again when Photos.load delivers one.
        if (state.peer != shownPeer) {
            shownPeer = state.peer
            avatar.set(state.peerName ?: "", null)
            Photos.load(this, Contacts.photoFor(this, state.peer)) { bmp ->
                avatar.set(state.peerName ?: "", bmp)
            }
        }

        // Without a contact name, the number is shown as the title and the second line is hidden.
        nameText.text = state.peerName ?: Fa.phone(state.peer)
        numberText.text = if (state.peerName != null) Fa.phone(state.peer) else ""
        numberText.visibility = if (state.peerName != null) View.VISIBLE else View.GONE

        // Status text by phase; ACTIVE shows the elapsed time since startedAt unless the
        // connection is being restored.
        val status = when (state.phase) {
            CallManager.Phase.OUTGOING ->
                if (state.ringing) "در حال زنگ خوردن…" else "در حال برقراری تماس…"
            CallManager.Phase.INCOMING -> if (state.video) "تماس تصویری ورودی" else "تماس ورودی"
            CallManager.Phase.CONNECTING -> if (state.reconnecting) "در حال اتصال مجدد…" else "در حال اتصال…"
            CallManager.Phase.ACTIVE ->
                if (state.reconnecting) "در حال اتصال مجدد…"
                else duration(SystemClock.elapsedRealtime() - state.startedAt)
            CallManager.Phase.ENDED -> endText(state.endReason)
            CallManager.Phase.IDLE -> ""
        }
        if (statusText.text != status) {
            // شمارش زمان تماس بدون محو شدن عوض می‌شود
            val fade = !(state.phase == CallManager.Phase.ACTIVE && shownPhase == CallManager.Phase.ACTIVE)
            statusText.text = status
            if (fade) statusText.apply { alpha = 0f; animate().alpha(1f).setDuration(200).start() }
        }
        statusText.setTextColor(
            if (state.phase == CallManager.Phase.ENDED) ENDED else withAlpha(Color.WHITE, .82f),
        )
        // A quality of zero or below hides the bars.
        val showBars = state.phase == CallManager.Phase.ACTIVE && !state.reconnecting && state.quality > 0
        bars.visibility = if (showBars) View.VISIBLE else View.GONE
        if (showBars) bars.level = state.quality

        // The weak-network notice covers reconnecting, either side on hold, and quality level 1,
        // but only in ACTIVE.
        val weak = state.phase == CallManager.Phase.ACTIVE &&
            (state.reconnecting || state.videoHold || state.peerHold || (showBars && state.quality == 1))
        // A missing peer picture is reported only in video calls where the peer sends neither
        // camera nor screen.
        val cameraOff = state.video && !state.peerCamera && !state.peerScreen &&
            state.phase == CallManager.Phase.ACTIVE
        // Order sets priority: a weak network overrides the peer's muted microphone or camera, and
        // every phase other than ACTIVE shows no notice.
        val notice = when {
            weak -> "اینترنت شما یا مخاطب ضعیف است"
            state.phase != CallManager.Phase.ACTIVE -> ""
            state.peerMuted && cameraOff -> "میکروفون و دوربین مخاطب خاموش است"
            state.peerMuted -> "میکروفون مخاطب خاموش است"
            cameraOff -> "دوربین مخاطب خاموش است"
            else -> ""
        }
        val title = if (state.screen && state.inCall) "صفحه‌ی شما برای مخاطب نمایش داده می‌شود"
        else if (state.video) "تماس تصویری فینگت" else "تماس صوتی فینگت"
        captionText.text = if (state.bluetooth && state.inCall) "$title · هدست بلوتوث" else title

        // renderVideo must run first, because the filmed result decides which of the two notice
        // views shows the text.
        val filmed = renderVideo(state)
        hintText.text = notice
        // The notice appears in at most one place: in the name block without video, or floating
        // over video outside picture-in-picture.
        hintText.visibility = if (notice.isEmpty() || filmed) View.GONE else View.VISIBLE
        noticeText.text = notice
        noticeText.visibility =
            if (notice.isNotEmpty() && filmed && !inPip) View.VISIBLE else View.GONE

        // Rings pulse while ringing or connecting and only while no video covers the avatar.
        if (state.phase == CallManager.Phase.OUTGOING ||
            state.phase == CallManager.Phase.INCOMING || state.phase == CallManager.Phase.CONNECTING
        ) {
            if (!filmed) rings.start() else rings.stop()
        } else rings.stop()
        // The proximity lock, which turns the screen off near the ear, is held only for earpiece
        // calls with no camera, peer camera or screen share.
        setProximity(
            state.inCall && !state.speaker && !state.camera && !state.peerCamera && !state.screen,
        )

        val mode = filmed && state.inCall
        // Controls are rebuilt only when the phase or the filmed mode changes; other renders,
        // including every tick, just update the existing toggles.
        if (state.phase != shownPhase || mode != shownFilmed) {
            // The first build is not animated, later ones fade in.
            val first = shownPhase == null
            shownPhase = state.phase
            shownFilmed = mode
            renderControls(state, animate = !first)
            showChrome(true)
            // Keeps picture-in-picture auto-enter in step with the filmed mode; failures are
            // ignored.
            if (Build.VERSION.SDK_INT >= 31)
                runCatching { setPictureInPictureParams(pipParams(mode)!!) }
            // The tick is restarted on each phase change and runs only in ACTIVE.
            main.removeCallbacks(tick)
            if (state.phase == CallManager.Phase.ACTIVE) main.post(tick)
        } else {
            updateToggles(state)
        }
    }

    // ─────────────────────────── ویدیو

    private fun initRenderers() {
        // All three renderers share the EGL context from CallVideo.
        val ctx = CallVideo.egl().eglBaseContext
        bigVideo.init(ctx, object : RendererCommon.RendererEvents {
            // Called on the renderer's thread, hence the volatile fields and the hop to the UI
            // thread. A quarter-turn rotation swaps the sides, so 640×480 at rotation 90 is stored
            // as 480×640.
            override fun onFrameResolutionChanged(w: Int, h: Int, rot: Int) {
                val swap = rot == 90 || rot == 270
                bigFrameW = if (swap) h else w
                bigFrameH = if (swap) w else h
                runOnUiThread { applyBigScaling() }
            }
            override fun onFirstFrameRendered() {}
        })
        // The small renderers need no frame events, because they always fill their tiles.
        for (r in arrayOf(smallVideo, faceVideo)) r.init(ctx, null)
        for (r in arrayOf(bigVideo, smallVideo, faceVideo)) {
            // Every renderer starts with aspect fill; applyBigScaling later switches the big one
            // to aspect fit when needed.
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            r.setEnableHardwareScaler(true)
        }
        // کارت‌های کوچک روی رندرر بزرگ دیده شوند.
        smallVideo.setZOrderMediaOverlay(true)
        faceVideo.setZOrderMediaOverlay(true)
    }

    /**
     * Sinks are detached before the renderers are released so no frame reaches a released
     * renderer; release errors are ignored.
     */
    private fun releaseRenderers() {
        CallVideo.remote.setTarget(null)
        CallVideo.local.setTarget(null)
        CallVideo.remoteScreen.setTarget(null)
        runCatching { bigVideo.release() }
        runCatching { smallVideo.release() }
        runCatching { faceVideo.release() }
    }

    /**
     * Each of these remembers which source its renderer is attached to; renderVideo rewires only
     * when one of them changes.
     */
    private var faceShows: String? = null // "remote" وقتی کارت چهره دوربین مخاطب را نشان می‌دهد
    /**
     * "local" while the own-camera preview is attached, otherwise null.
     */
    private var smallShows: String? = null

    /**
     * "remote", "screen" or null for the big renderer.
     */
    private var bigShows: String? = null
    private var bigScreen = false // رندرر بزرگ صفحه‌ی مخاطب را نشان می‌دهد

    /**
     * Fit is used for a shared screen or for any frame more than 1.1 times wider than tall. For
     * example, 1280×720 gives 12800 > 7920 and fits; 720×1280 gives 7200 < 14080 and fills.
     */
    private fun applyBigScaling() {
        val w = bigFrameW; val h = bigFrameH
        val wideFrame = w > 0 && h > 0 && w * 10 > h * 11
        val fit = bigScreen || wideFrame
        bigFit = fit
        bigVideo.setScalingType(
            if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
            else RendererCommon.ScalingType.SCALE_ASPECT_FILL,
        )
        // applyZoom follows because the unzoomed size depends on the new bigFit.
        applyZoom()
    }

    /** اندازه‌ی «جا-دادن-تمام» فریم در قاب فعلی. */
    private fun baseSize(cw: Int, ch: Int): Pair<Int, Int> {
        // Without fit, or before any frame size or layout is known, the container size is
        // returned. Otherwise the frame is scaled by the smaller ratio: container 1080×2160 with
        // frame 1280×720 gives s = 0.84375 and a size of 1080×607.
        val w = bigFrameW; val h = bigFrameH
        return if (!bigFit || w <= 0 || h <= 0 || cw <= 0 || ch <= 0) cw to ch
        else {
            val s = minOf(cw / w.toFloat(), ch / h.toFloat())
            maxOf((w * s).toInt(), 1) to maxOf((h * s).toInt(), 1)
        }
    }

    /** کارت ویدیوی کوچک و کشیدنی با قاب سیاه گرد. */
    private fun tile(video: SurfaceViewRenderer, description: String?, onTap: (() -> Unit)?): FrameLayout {
        // The border width becomes padding, so the video sits inside the 1 px (or 1 dp) outline.
        val ctx = this
        val stroke = maxOf(1, dp(1))
        // Tiles start hidden; renderVideo shows them once they have a source.
        return FrameLayout(ctx).apply {
            visibility = View.GONE
            background = GradientDrawable().apply {
                cornerRadius = dpf(14f)
                setColor(Color.BLACK)
                setStroke(stroke, withAlpha(Color.WHITE, .22f))
            }
            setPadding(stroke, stroke, stroke, stroke)
            isClickable = true
            description?.let { contentDescription = it }
            addView(video, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            bindTileDrag(this, onTap)
        }
    }

    // کشیدن کارت با انگشت؛ ضربه‌ی بدون کشیدن onTap را صدا می‌زند.
    private fun bindTileDrag(view: View, onTap: (() -> Unit)?) {
        // Drag state lives in the closure, so each tile keeps its own start point and drag flag.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var startX = 0f; var startY = 0f; var baseX = 0f; var baseY = 0f; var dragged = false
        view.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the view itself moves while it is
                    // being dragged.
                    startX = e.rawX; startY = e.rawY; baseX = v.translationX; baseY = v.translationY
                    dragged = false
                    // Keeps the parent from intercepting, so the tile gets the whole gesture, and
                    // stops any snap animation so the drag starts from the current position.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    v.animate().cancel()
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - startX; val dy = e.rawY - startY
                    // Squared distances avoid a square root; movement inside the touch slop stays
                    // a tap.
                    if (!dragged && dx * dx + dy * dy > slop * slop) dragged = true
                    if (dragged) v.translationX = baseX + dx; if (dragged) v.translationY = baseY + dy
                }
                // Release either snaps the tile to a corner or counts as a tap; a cancelled
                // gesture only snaps.
                MotionEvent.ACTION_UP -> if (dragged) snapTile(v) else onTap?.invoke()
                MotionEvent.ACTION_CANCEL -> if (dragged) snapTile(v)
            }
            // Every event is consumed, so the root's zoom and tap gestures never see touches that
            // start on a tile.
            true
        }
    }

    // نزدیک‌ترین گوشه
    private fun snapTile(view: View) {
        // The tile goes to the quadrant that holds its centre. A centre at (800, 1500) on a
        // 1080×2160 root is right and down, giving CORNER_BOTTOM_END.
        val w = root.width; val h = root.height
        if (w == 0 || h == 0) return
        val cx = view.translationX + view.width / 2f; val cy = view.translationY + view.height / 2f
        val right = cx > w / 2f; val down = cy > h / 2f
        view.tag = if (!right && !down) CORNER_TOP_START else if (right && !down) CORNER_TOP_END else if (!right) CORNER_BOTTOM_START else CORNER_BOTTOM_END
        placeTile(view, animate = true)
    }

    private fun placeTile(view: View, animate: Boolean) {
        // Needs measured sizes of root and tile; before layout it returns, and renderVideo's
        // posted call places the tiles later.
        val w = root.width; val h = root.height
        if (w == 0 || h == 0 || view.width == 0) return
        // A tile without an Int tag goes to the top-end corner.
        val corner = (view.tag as? Int) ?: CORNER_TOP_END
        val right = corner == CORNER_TOP_END || corner == CORNER_BOTTOM_END
        val bottom = corner == CORNER_BOTTOM_START || corner == CORNER_BOTTOM_END
        var x = if (right) w - view.width - dp(16) else dp(16)
        val other = if (view === smallFrame) faceFrame else smallFrame
        var nudge = 0
        // کارت چهره اگر هم‌گوشه‌ی کارت دیگر باشد، به اندازه‌ی ارتفاعش جابه‌جا می‌شود.
        if (view === faceFrame && other.visibility == View.VISIBLE && other.tag == corner) nudge = view.height + dp(10)
        // Tiles stay 64 dp below the top and 214 dp above the bottom, clear of the caption and the
        // controls.
        val y = if (bottom) h - view.height - dp(214) - nudge else dp(64) + nudge
        if (animate) view.animate().translationX(x.toFloat()).translationY(y.toFloat()).setDuration(180).start()
        else view.apply { animate().cancel(); translationX = x.toFloat(); translationY = y.toFloat() }
    }

    // ─────────────────────────── زوم و جابه‌جایی ویدیوی بزرگ

    private var zoomScale = 1f
    /**
     * Zoom centre as a fraction of the big view's size; 0.5 and 0.5 is the middle.
     */
    private var zoomX = .5f
    private var zoomY = .5f

    private fun bindGestures(root: View) {
        // Pinching works only when zoomable. The focus point is captured only when starting
        // unzoomed, so a second pinch keeps the current centre.
        val scale = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                if (!zoomable) return false
                if (zoomScale <= 1.01f) bigVideo.let {
                    if (it.width > 0 && it.height > 0) {
                        zoomX = ((d.focusX - it.left) / it.width).coerceIn(0f, 1f)
                        zoomY = ((d.focusY - it.top) / it.height).coerceIn(0f, 1f)
                    }
                }
                return true
            }
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Scale stays between 1 and MAX_ZOOM.
                zoomScale = (zoomScale * d.scaleFactor).coerceIn(1f, MAX_ZOOM)
                applyZoom()
                return true
            }
        })
        val gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what lets GestureDetector deliver the later taps and
            // scrolls.
            override fun onDown(e: MotionEvent) = true
            // Without zoom a tap toggles the controls at once; with zoom it waits for confirmation
            // so that a double tap does not also toggle them.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!zoomable) toggleChrome()
                return true
            }
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (zoomable) toggleChrome() // وقتی زوم ممکن است، ضربه‌ی دوم منتظر می‌ماند
                return true
            }
            // Double tap switches between 1x and 2.5x, centred on the tapped point.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (!zoomable) return false
                if (root.width == 0 || root.height == 0) return false
                if (zoomScale > 1.01f) resetZoom() else {
                    zoomX = ((e.x - bigVideo.left) / maxOf(bigVideo.width, 1)).coerceIn(0f, 1f)
                    zoomY = ((e.y - bigVideo.top) / maxOf(bigVideo.height, 1)).coerceIn(0f, 1f)
                    zoomScale = 2.5f
                    applyZoom()
                }
                return true
            }
            // Scroll distances in pixels become fractions of the scaled content. With a 1080 px
            // base at 2x, a 100 px scroll moves the centre by 100 / 2160, about 0.046.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                if (!zoomable) return false
                if (zoomScale <= 1.01f || root.width == 0 || root.height == 0) return false
                val (baseW, baseH) = baseSize(root.width, root.height)
                zoomX += dx / (baseW * zoomScale)
                zoomY += dy / (baseH * zoomScale)
                applyZoom()
                return true
            }
        })
        // A size change of the root reapplies the zoom, because base size and margins depend on
        // it.
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) applyZoom()
        }
        // The scale detector sees every event; taps and scrolls are detected only while no pinch
        // is in progress. Returning true keeps the full event stream coming.
        root.setOnTouchListener { _, e -> scale.onTouchEvent(e); if (!scale.isInProgress) gesture.onTouchEvent(e); true }
    }

    private fun toggleChrome() {
        // Only filmed mode outside picture-in-picture lets a tap hide or show the controls.
        if (shownFilmed != true || inPip) return
        showChrome(!chrome)
    }

    private fun resetZoom() {
        // Back to 1x, centred.
        zoomScale = 1f; zoomX = .5f; zoomY = .5f
        applyZoom()
    }

    private fun applyZoom() {
        // Zoom resizes and offsets the big view through its layout params instead of scaling it.
        val vp = bigVideo.layoutParams as? FrameLayout.LayoutParams ?: return
        val w = root.width; val h = root.height
        val (bw, bh) = baseSize(w, h)
        // Frameless means the base equals the container (fill mode or unknown frame size), so
        // MATCH_PARENT can be used.
        val frameless = bw == w && bh == h
        val gravity: Int
        val width: Int; val height: Int; val left: Int; val top: Int
        // Unzoomed, or before layout, the view is centred at its base size.
        if (zoomScale <= 1.01f || w == 0 || h == 0) {
            gravity = Gravity.CENTER
            width = if (frameless) ViewGroup.LayoutParams.MATCH_PARENT else bw
            height = if (frameless) ViewGroup.LayoutParams.MATCH_PARENT else bh
            left = 0; top = 0
        } else {
            gravity = Gravity.TOP or Gravity.LEFT
            width = (bw * zoomScale).toInt(); height = (bh * zoomScale).toInt()
            // The centre is clamped so the edges never come inside the screen: at 2x the range is
            // 0.25 to 0.75.
            zoomX = zoomX.coerceIn(.5f / zoomScale, 1f - .5f / zoomScale)
            zoomY = zoomY.coerceIn(.5f / zoomScale, 1f - .5f / zoomScale)
            // Content wider than the screen gets a negative left margin. At w = 1080, width 2160
            // and zoomX 0.5, this gives 2160 × 0.5 − 540 = 540, so left is −540. Narrower content
            // is simply centred.
            left = if (width <= w) (w - width) / 2 else -(width * zoomX - w / 2f).toInt().coerceIn(0, width - w)
            top = if (height <= h) (h - height) / 2 else -(height * zoomY - h / 2f).toInt().coerceIn(0, height - h)
        }
        // Skips the layout pass when nothing changed, which matters because pinches call this for
        // every event.
        if (vp.width == width && vp.height == height && vp.leftMargin == left &&
            vp.topMargin == top && vp.gravity == gravity
        ) return
        vp.width = width
        vp.height = height
        vp.gravity = gravity
        vp.leftMargin = left
        vp.topMargin = top
        bigVideo.layoutParams = vp
    }

    // ─────────────────────────── چیدمان ویدیوها

    private fun renderVideo(state: CallManager.CallUi): Boolean {
        // Peer video is shown only in CONNECTING and ACTIVE. A peer screen share takes the big
        // renderer before the peer camera, and a legacy screen share arrives on the remote track.
        val live = state.phase == CallManager.Phase.CONNECTING ||
            state.phase == CallManager.Phase.ACTIVE
        var screenBig = state.peerScreen && live
        val cameraBig = state.peerCamera && live
        var bigNow = when {
            screenBig -> if (state.peerScreenLegacy) "remote" else "screen"
            cameraBig -> "remote"
            else -> null
        }
        // مخاطب در انتظار است: همان تصویر قبلی روی رندرر بزرگ بماند.
        if (bigNow == null && state.peerHold && live) {
            bigShows?.let { screenBig = bigScreen; bigNow = it }
        }
        // The face tile shows the peer camera only while the big renderer shows the separate
        // screen track.
        val faceNow = if (bigNow == "screen" && cameraBig) "remote" else null
        // The own preview shows in any phase except ENDED whenever the local camera is on.
        val smallNow = if (state.camera && state.phase != CallManager.Phase.ENDED) "local" else null
        if (bigNow != bigShows || faceNow != faceShows || smallNow != smallShows) {
            // همه‌ی منبع‌ها را جدا کن و دوباره به رندررهای تازه وصل کن.
            CallVideo.remote.setTarget(null)
            CallVideo.remoteScreen.setTarget(null); CallVideo.local.setTarget(null)
            // A new big source starts unzoomed.
            if (bigNow != bigShows) { bigVideo.clearImage(); resetZoom() }
            if (faceNow != faceShows) faceVideo.clearImage()
            if (smallNow != smallShows) smallVideo.clearImage()
            bigShows = bigNow; faceShows = faceNow; smallShows = smallNow
            when (bigNow) {
                "screen" -> CallVideo.remoteScreen.setTarget(bigVideo)
                "remote" -> CallVideo.remote.setTarget(bigVideo)
            }
            if (faceNow == "remote") CallVideo.remote.setTarget(faceVideo)
            when (smallNow) {
                "local" -> CallVideo.local.setTarget(smallVideo)
            }
        }

        bigScreen = screenBig && bigNow != null
        val fills = bigNow != null
        // Zoom is allowed exactly while the big renderer has a source, and switching either way
        // resets it.
        if (zoomable != fills) { zoomable = fills; resetZoom() }
        // A shared screen may rotate with the sensor; everything else, and picture-in-picture,
        // stays portrait.
        val wanted = if (bigScreen && !inPip) ActivityInfo.SCREEN_ORIENTATION_SENSOR
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (requestedOrientation != wanted) requestedOrientation = wanted
        // Rerun because bigScreen may have just changed the fit choice.
        applyBigScaling()

        // Only the front camera's own preview is mirrored.
        smallVideo.setMirror(smallShows == "local" && state.isFrontCam)
        bigVideo.visibility = if (bigShows != null) View.VISIBLE else View.GONE
        // هر دو کارت فقط وقتی تصویر دارند و داخل PiP نیستند دیده می‌شوند.
        val smallVisible = smallShows != null && !inPip
        val faceVisible = faceShows != null && !inPip
        val layoutShouldChange = (smallFrame.visibility == View.VISIBLE) != smallVisible ||
            (faceFrame.visibility == View.VISIBLE) != faceVisible
        if (layoutShouldChange) {
            smallFrame.visibility = if (smallVisible) View.VISIBLE else View.GONE
            faceFrame.visibility = if (faceVisible) View.VISIBLE else View.GONE
            // اندازه‌ی کارت‌ها فقط بعد از یک چرخه‌ی layout معلوم می‌شود.
            root.post { placeTile(smallFrame, animate = false); placeTile(faceFrame, animate = false) }
        }

        // Filmed means the big renderer has a source; the avatar and glow are then hidden.
        val filmed = bigShows != null
        portrait.visibility = if (filmed) View.GONE else View.VISIBLE
        glow.visibility = if (filmed) View.GONE else View.VISIBLE
        // Pending fades are cancelled so a late animateVisible end action cannot override the
        // state set here. INVISIBLE keeps the scrims ready to fade back while the controls are
        // hidden.
        val front = filmed && !inPip && chrome
        scrimTop.animate().cancel(); scrimBottom.animate().cancel()
        scrimTop.alpha = if (front) 1f else 0f; scrimBottom.alpha = if (front) 1f else 0f
        scrimTop.visibility = if (filmed && !inPip) if (front) View.VISIBLE else View.INVISIBLE else View.GONE
        scrimBottom.visibility = if (filmed && !inPip) if (front) View.VISIBLE else View.INVISIBLE else View.GONE
        return filmed
    }

    private fun ratingRow(): View {
        val ctx = this
        // Five stars in a fixed left-to-right row. A tap lights stars 1 to i, disables all of them
        // and reports the rating after 450 ms so the result is seen; "not now" dismisses.
        return ctx.column(Gravity.CENTER_HORIZONTAL).apply {
            addView(label("کیفیت ${if (CallManager.state.video) "تماس" else "صدای تماس"} چطور بود؟", 13f, withAlpha(Color.WHITE, .70f), W.MEDIUM, Gravity.CENTER, 1.2f))
            val stars = ctx.row(Gravity.CENTER).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
            val labels = mutableListOf<TextView>()
            for (i in 1..5) {
                val star = label("★", 36f, withAlpha(Color.WHITE, .28f), W.MEDIUM, Gravity.CENTER, 1f).apply {
                    isClickable = true
                    contentDescription = "$i از ۵"
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                    setOnClickListener {
                        labels.forEachIndexed { index, view ->
                            view.setTextColor(if (index < i) STAR else withAlpha(Color.WHITE, .28f))
                        }
                        labels.forEach { it.isClickable = false }
                        main.postDelayed({ CallManager.rate(i) }, 450)
                    }
                }
                labels.add(star)
                stars.addView(star, lp(WRAP))
            }
            addView(stars, lp(WRAP).margins(dp(14)))
            addView(
                label("حالا نه", 12f, withAlpha(Color.WHITE, .50f), W.MEDIUM, Gravity.CENTER, 1.2f).apply {
                    isClickable = true
                    setPadding(dp(16), dp(10), dp(16), dp(10))
                    setOnClickListener { CallManager.dismiss() }
                },
                lp(WRAP).margins(dp(8)),
            )
        }
    }

    private fun renderControls(state: CallManager.CallUi, animate: Boolean) {
        // Every old reference is cleared first, so updateToggles never touches buttons from the
        // previous layout.
        controls.removeAllViews()
        muteButton = null
        speakerButton = null
        cameraButton = null
        flipButton = null
        screenButton = null
        videoRow = null
        tray = null
        handle = null
        hangButton = null
        val ctx = this
        // Forced left to right so the speaker, hang-up and mute order does not flip in a
        // right-to-left locale.
        val core = ctx.row(Gravity.TOP).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }

        when (state.phase) {
            // An incoming call shows only the answer and decline keys.
            CallManager.Phase.INCOMING -> {
                controls.clipChildren = false
                controls.addView(swipe(), frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                return
            }
            // An ended call with a rating prompt shows only the stars.
            CallManager.Phase.ENDED -> if (state.ratePrompt) {
                controls.addView(ratingRow(), frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                return
            }
            else -> {}
        }

        // Filmed mode during a call gets the compact bar, the grip and the separate hang-up
        // button.
        if ((state.phase == CallManager.Phase.OUTGOING || state.phase == CallManager.Phase.CONNECTING ||
                state.phase == CallManager.Phase.ACTIVE) && shownFilmed == true) {
            controls.addView(filmedControls(), frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            updateToggles(state)
            return
        }

        // The audio layout has three equal weighted columns, with a small drawer for screen share
        // and camera above them.
        if (state.phase == CallManager.Phase.OUTGOING ||
            state.phase == CallManager.Phase.CONNECTING ||
            state.phase == CallManager.Phase.ACTIVE
        ) {
            speakerButton = Toggle(ctx, R.drawable.ic_speaker, R.drawable.ic_speaker, "بلندگو") { CallManager.toggleSpeaker() }
            muteButton = Toggle(ctx, R.drawable.ic_mic, R.drawable.ic_mic_off, "بی‌صدا", compact = false) {
                mute()
            }
            core.addView(speakerButton!!, lp(0, WRAP).apply { weight = 1f })
            core.addView(
                round(R.drawable.ic_call_end, "پایان", DANGER) { CallManager.hangup() },
                lp(0, WRAP).apply { weight = 1f },
            )
            core.addView(muteButton!!, lp(0, WRAP).apply { weight = 1f })
            val drawer = ctx.row(Gravity.CENTER).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
            val share = Toggle(ctx, R.drawable.ic_monitor, R.drawable.ic_monitor, "اشتراک صفحه", compact = true) { shareScreen() }
            val cam = Toggle(ctx, R.drawable.ic_video_off, R.drawable.ic_video, "دوربین", compact = true) { camera() }
            screenButton = share
            cameraButton = cam
            drawer.addView(share, lp(WRAP).margins(0, 0, dp(10), dp(10)))
            drawer.addView(cam, lp(WRAP).margins(0, 0, dp(10), dp(10)))
            videoRow = drawer
            val panel = ctx.column().apply {
                addView(drawer, lp().margins(0, dp(18)))
                addView(core, lp())
            }
            controls.addView(panel, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            updateToggles(state)
            // After the first build the panel fades in and rises by 10 dp over 220 ms.
            if (animate) panel.apply { alpha = 0f; translationY = dpf(10f); animate().alpha(1f).translationY(0f).setDuration(220).start() }
            return
        }

        controls.addView(core, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (animate) core.apply { alpha = 0f; translationY = dpf(10f); animate().alpha(1f).translationY(0f).setDuration(220).start() }
    }

    private fun updateToggles(state: CallManager.CallUi) {
        // Toggle.set ignores an unchanged value, so calling this on every render costs little.
        muteButton?.set(state.muted)
        speakerButton?.set(state.speaker)
        cameraButton?.set(state.camera)
        screenButton?.set(state.screen)
        // Camera controls show when CallManager allows video and the call is video-capable, or
        // while still outgoing.
        val video = CallManager.videoAllowed && (state.videoCapable || state.phase == CallManager.Phase.OUTGOING)
        videoRow?.visibility = if (video) View.VISIBLE else View.GONE
        cameraButton?.visibility = if (video) View.VISIBLE else View.GONE
        // Exists only in the filmed layout and is visible only while the camera is on.
        flipButton?.visibility = if (state.camera) View.VISIBLE else View.GONE
        // دکمه‌ی اشتراک صفحه تا وقتی اشتراک روشن است، برای خاموش کردنش می‌ماند.
        val share = CallManager.videoAllowed && state.videoCapable &&
            (state.phase == CallManager.Phase.CONNECTING || state.phase == CallManager.Phase.ACTIVE)
        // Also stays while sharing is on, even after the other conditions fail, so sharing can be
        // turned off.
        screenButton?.visibility = if (share || state.screen) View.VISIBLE else View.GONE
    }

    // ─────────────────────────── دکمه‌های حالت تصویری

    private fun filmedControls(): View {
        // Three stacked parts: the button bar, a grip that appears once the controls are hidden,
        // and the hang-up button; showChrome fades them against each other.
        val ctx = this
        return ctx.column(Gravity.CENTER_HORIZONTAL).apply {
            val bar = ctx.row(Gravity.CENTER).apply {
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                background = GradientDrawable().apply {
                    cornerRadius = dpf(30f)
                    setColor(withAlpha(Color.BLACK, .32f))
                    setStroke(maxOf(1, dp(1)), withAlpha(Color.WHITE, .12f))
                }
                setPadding(dp(7), dp(7), dp(7), dp(7))
                isClickable = true
            }
            // Adds a button to the bar and returns it, so each can be stored in its field in one
            // step.
            fun add(button: Toggle) = button.also {
                bar.addView(it, lp(WRAP).margins(0, 0, dp(3), dp(3)))
            }

            muteButton = add(Toggle(ctx, R.drawable.ic_mic, R.drawable.ic_mic_off, "بی‌صدا", compact = true) { mute() })
            speakerButton = add(Toggle(ctx, R.drawable.ic_speaker, R.drawable.ic_speaker, "بلندگو", compact = true) { CallManager.toggleSpeaker() })
            cameraButton = add(Toggle(ctx, R.drawable.ic_video_off, R.drawable.ic_video, "دوربین", compact = true) { camera() })
            flipButton = add(
                Toggle(ctx, R.drawable.ic_camera_switch, R.drawable.ic_camera_switch, "چرخش دوربین", compact = true) { CallManager.switchCamera() },
            )
            screenButton = add(
                Toggle(ctx, R.drawable.ic_monitor, R.drawable.ic_monitor, "اشتراک صفحه", compact = true) { shareScreen() },
            )
            tray = bar
            addView(
                bar,
                lp(WRAP).margins(0, dp(14)),
            )

            // Starts invisible and transparent; showChrome fades it in when the controls hide, and
            // tapping it brings them back.
            val grip = FrameLayout(ctx).apply {
                isClickable = true
                contentDescription = "دکمه‌های بیشتر"
                setOnClickListener { showChrome(true) }
                alpha = 0f
                visibility = View.INVISIBLE
            }.also { grip ->
                grip.addView(
                    View(ctx).apply {
                        background = GradientDrawable().apply {
                            cornerRadius = dpf(2f); setColor(withAlpha(Color.WHITE, .50f))
                        }
                    },
                    frame(dp(28), dp(3), Gravity.CENTER),
                )
            }
            handle = grip
            addView(
                grip,
                lp(dp(72), dp(24)).margins(0, dp(6)),
            )

            val hang = FrameLayout(ctx).apply {
                background = oval(DANGER)
                contentDescription = "پایان"
                isClickable = true
                setOnClickListener { CallManager.hangup() }
                press(this)
                addView(ctx.icon(R.drawable.ic_call_end, Color.WHITE, 28), frame(dp(28), dp(28), Gravity.CENTER))
            }
            hangButton = hang
            addView(hang, lp(dp(BIG), dp(BIG)))
        }
    }

    private fun showChrome(show: Boolean) {
        // Any pending auto-hide is dropped first. Outside filmed mode the controls are always kept
        // visible, whatever show says.
        main.removeCallbacks(hideChrome)
        if (inPip) return
        val filmed = shownFilmed == true
        val next = show || !filmed
        chrome = next
        // Bar, hang-up, caption and name block fade together, the scrims with them only in filmed
        // mode, and the grip always takes the opposite state.
        listOf(tray, hangButton, caption, head)
            .forEach { it?.animateVisible(next) }
        if (filmed) listOf(scrimTop, scrimBottom).forEach { it.animateVisible(next) }
        handle?.animateVisible(!next)
        if (next) armChrome()
    }

    private fun View.animateVisible(show: Boolean) {
        // Shows in 180 ms and hides in 320 ms, then sets INVISIBLE so the hidden view keeps its
        // space in the layout.
        animate().cancel()
        if (show) visibility = View.VISIBLE
        animate().alpha(if (show) 1f else 0f).setDuration(if (show) 180 else 320).withEndAction {
            if (!show) visibility = View.INVISIBLE
        }.start()
    }

    private fun armChrome() {
        // Auto-hide after CHROME_MS happens only in filmed mode during ACTIVE; button taps call
        // this again to restart the wait.
        main.removeCallbacks(hideChrome)
        if (shownFilmed == true && CallManager.state.phase == CallManager.Phase.ACTIVE)
            main.postDelayed(hideChrome, CHROME_MS)
    }

    private fun shareScreen() {
        // A second press stops the share. A device with no capture activity makes the call throw,
        // which shows a toast.
        if (CallManager.state.screen) { CallManager.stopScreen(); return }
        val manager = getSystemService(MediaProjectionManager::class.java) ?: return
        // پرسش سیستم برنامه را نباید به حالت PiP ببرد.
        launching = true
        runCatching { startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN) }
            .onFailure { Toast.makeText(this, "این گوشی اشتراک صفحه را پشتیبانی نمی‌کند", Toast.LENGTH_LONG).show() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted capture prompt with data continues; beginScreen must succeed before
        // startScreen, and either failure shows the same toast.
        if (requestCode != REQUEST_SCREEN) return
        if (resultCode != RESULT_OK || data == null) return
        val fail = { Toast.makeText(this, "اشتراک صفحه شروع نشد", Toast.LENGTH_LONG).show() }
        if (!CallManager.beginScreen()) { fail(); return }
        CallManager.startScreen(data) { fail() }
    }

    private fun swipe(): View {
        // After either key fires, both are disabled, so answer and hang-up cannot both run.
        val ctx = this
        val keys = ArrayList<CallKey>(2)
        val answerButton = CallKey(ctx, true) { keys.forEach { it.isEnabled = false }; answer() }
        val declineButton = CallKey(ctx, false) { keys.forEach { it.isEnabled = false }; CallManager.hangup() }
        keys.add(answerButton)
        keys.add(declineButton)
        return ctx.row(Gravity.CENTER_VERTICAL).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            clipChildren = false
            clipToPadding = false
            setPadding(dp(20), 0, dp(20), 0)
            addView(answerButton, lp(dp(KEY), dp(KEY)))
            addView(View(ctx), lp(0, 0, 1f))
            addView(declineButton, lp(dp(KEY), dp(KEY)))
        }
    }

    /**
     * Small pill label with a dot at its start; it stays GONE until render gives it text.
     */
    private fun noticeChip() = label(
        "",
        11f,
        withAlpha(Color.WHITE, .86f),
        W.MEDIUM,
        Gravity.CENTER,
        1.1f,
    ).apply {
        background = GradientDrawable().apply {
            cornerRadius = dpf(14f)
            setColor(withAlpha(Color.WHITE, .08f))
            setStroke(maxOf(1, dp(1)), withAlpha(Color.WHITE, .12f))
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(NOTICE)
                setSize(dp(5), dp(5))
            },
            null,
            null,
            null,
        )
        compoundDrawablePadding = dp(7)
        setPadding(dp(11), dp(5), dp(12), dp(5))
        maxLines = 1
        visibility = View.GONE
    }

    private fun round(iconRes: Int, title: String, color: Int, onClick: () -> Unit): View {
        // Round 68 dp action button with a caption below, used for hang-up in the audio layout.
        val ctx = this
        return ctx.column(Gravity.CENTER_HORIZONTAL).apply {
            addView(
                FrameLayout(ctx).apply {
                    background = oval(color)
                    contentDescription = title
                    isClickable = true
                    setOnClickListener { onClick() }
                    press(this)
                    addView(ctx.icon(iconRes, Color.WHITE, 28), frame(dp(28), dp(28), Gravity.CENTER))
                },
                lp(dp(BIG), dp(BIG)),
            )
            addView(
                label(title, 12f, withAlpha(Color.WHITE, .62f), W.MEDIUM, Gravity.CENTER, 1.1f),
                lp(WRAP).margins(dp(12)),
            )
        }
    }

    /** دکمه‌ی گرد دو حالته. */
    private inner class Toggle(
        ctx: Context,
        private val offIcon: Int,
        private val onIcon: Int,
        title: String,
        compact: Boolean = false,
        onClick: () -> Unit,
    ) : LinearLayout(ctx) {
        /**
         * Starts null so the first set(false) in init always paints the background and icon.
         */
        private var on: Boolean? = null
        private val circle = FrameLayout(ctx)
        private val glyph = ctx.icon(offIcon, Color.WHITE, if (compact) 21 else 24)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            circle.also { c ->
                c.contentDescription = title
                c.isClickable = true
                // Every tap also restarts the auto-hide timer, so the controls stay while being
                // used.
                c.setOnClickListener { onClick(); armChrome() }
                press(c)
                // Compact buttons are 46 dp without a caption; full ones are 60 dp with the title
                // below.
                if (compact) {
                    c.addView(glyph, frame(dp(21), dp(21), Gravity.CENTER))
                    addView(c, lp(dp(TINY), dp(TINY)))
                } else {
                    c.addView(glyph, frame(dp(24), dp(24), Gravity.CENTER))
                    addView(c, lp(dp(SMALL), dp(SMALL)).margins(dp(4)))
                    addView(
                        label(title, 12f, withAlpha(Color.WHITE, .62f), W.MEDIUM, Gravity.CENTER, 1.1f),
                        lp(WRAP).margins(dp(16)),
                    )
                }
            }
            set(false)
        }

        fun set(value: Boolean) {
            // On means a solid white circle with the icon tinted TOP; off is faint with an
            // outline. mutate keeps the tint off the shared drawable.
            if (on == value) return
            on = value
            circle.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (value) Color.WHITE else withAlpha(Color.WHITE, .08f))
                if (!value) setStroke(maxOf(1, dp(1)), withAlpha(Color.WHITE, .14f))
            }
            glyph.setImageDrawable(getDrawable(if (value) onIcon else offIcon)!!.mutate().apply {
                setTint(if (value) TOP else Color.WHITE)
            })
            circle.isSelected = value
        }
    }

    /**
     * Returns false so the view's own click handling still runs after the scale feedback.
     */
    private fun press(view: View) = view.setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(.92f).scaleY(.92f).setDuration(110).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
        }
        false
    }

    private var proximity: PowerManager.WakeLock? = null
    private fun setProximity(want: Boolean) {
        // The lock is created once when wanted and released when not. Devices without proximity
        // support simply never get one, and the acquire times out after four hours.
        val held = proximity
        if (want && held == null) {
            val power = getSystemService(PowerManager::class.java) ?: return
            if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            @Suppress("DEPRECATION")
            proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zentelin:proximity")
                .apply { acquire(4 * 60 * 60 * 1000L) }
        } else if (!want && held != null) {
            if (held.isHeld) held.release()
            proximity = null
        }
    }

    // دو حلقه‌ی تپنده دور عکس مخاطب هنگام زنگ و اتصال.
    private class Rings(context: Context) : View(context) {
        /**
         * Animation progress from 0 to 1, repeating every 2400 ms.
         */
        private var t = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = context.dpf(1f)
            color = Color.WHITE
        }
        private var animator: ValueAnimator? = null

        fun start() {
            // A second start while running is ignored.
            if (animator != null) return
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 2400
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { t = it.animatedValue as Float; invalidate() }
                start()
            }
        }

        fun stop() { animator?.cancel(); animator = null; t = 0f; invalidate() }

        override fun onDraw(canvas: Canvas) {
            // Nothing is drawn while stopped.
            if (animator == null) return
            val r0 = context.dpf(52f)
            for (i in 0..1) {
                // The two rings are half a cycle apart. Each grows from 52 dp to 52 × 1.62, about
                // 84 dp, while its alpha falls from 0.45 × 255, about 114, to 0.
                val phase = (t + i * .5f) % 1f
                paint.alpha = ((1f - phase) * 0.45f * 255).toInt()
                canvas.drawCircle(width / 2f, height / 2f, r0 * (1f + phase * .62f), paint)
            }
        }
    }

    // سه میله‌ی کیفیت اتصال؛ در کیفیت ضعیف نارنجی می‌شوند.
    private class QualityBars(context: Context) : View(context) {
        /**
         * Three rounded bars of rising height; a level of 1 or less colours the lit bars
         * differently.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Redraws only when the value changes.
         */
        var level = 3
            set(value) { if (field != value) { field = value; invalidate() } }

        override fun onDraw(canvas: Canvas) {
            // Gaps are 12% of the width. At 40 px wide, each gap is 4.8 px and each bar (40 − 9.6)
            // / 3, about 10.1 px; heights are 40%, 70% and 100%.
            val gap = width * .12f
            val barWidth = (width - gap * 2) / 3f
            val weak = level <= 1
            for (i in 0..2) {
                val h = height * (.4f + .3f * i)
                // At least one bar is always lit, even at level 0.
                val lit = i < maxOf(level, 1)
                paint.color = when {
                    !lit -> withAlpha(Color.WHITE, .22f)
                    weak -> Color.parseColor("#FFB020")
                    else -> Color.WHITE
                }
                paint.alpha = if (lit) 230 else 56
                val left = i * (barWidth + gap)
                canvas.drawRoundRect(left, height - h, left + barWidth, height.toFloat(), barWidth / 2f, barWidth / 2f, paint)
            }
        }
    }

    companion object {
        private val TOP = Color.parseColor("#182059"); private val BOTTOM = Color.parseColor("#080B24")
        private val GLOW = Color.parseColor("#5B7BFF")
        private val DANGER = Color.parseColor("#E5534B")
        private val ENDED = Color.parseColor("#FFB4AE")
        private val STAR = Color.parseColor("#FFC857")
        private val NOTICE = Color.parseColor("#FFD666")
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        /**
         * Idle time before the filmed controls hide.
         */
        private const val CHROME_MS = 4_000L
        // گوشه‌های کارت‌های ویدیو؛ در tag هر کارت نگه داشته می‌شوند.
        private const val CORNER_TOP_START = 0
        private const val CORNER_TOP_END = 1
        private const val CORNER_BOTTOM_START = 2
        private const val CORNER_BOTTOM_END = 3

        /**
         * Distinct codes let onRequestPermissionsResult and onActivityResult tell their requests
         * apart.
         */
        private const val REQUEST_MIC = 41
        private const val REQUEST_CAMERA = 42
        private const val REQUEST_MIC_LIVE = 43
        private const val REQUEST_SCREEN = 44
        /**
         * WRITE_CALL_LOG is always requested; BLUETOOTH_CONNECT is added from API 31.
         */
        private val CALL_PERMISSIONS = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        else arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CALL_LOG)

        private val MAX_ZOOM = 5f

        private const val EXTRA_PHONE = "phone"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_VIDEO = "video"
        /**
         * Public so other code can build an intent that answers through handle.
         */
        const val ACTION_ANSWER = "ir.zentelin.app.call.ANSWER"

        /**
         * Maps the end reasons to Persian text; null or any unknown reason gets the generic ended
         * message.
         */
        private fun endText(reason: String?) = when (reason) {
            "declined" -> "تماس رد شد"
            "busy" -> "مخاطب در حال مکالمه است"
            "self_busy" -> "شما در تماس دیگری هستید"
            "offline" -> "مخاطب در دسترس نیست"
            "no_answer" -> "پاسخی داده نشد"
            "cancelled" -> "تماس لغو شد"
            "rejected" -> "تماس رد شد"
            "not_registered" -> "این شماره فینگت ندارد"
            "no_connection" -> "اتصال به فینگت برقرار نیست"
            "failed" -> "اتصال صدا برقرار نشد"
            "disconnected" -> "ارتباط قطع شد"
            "error", "invalid" -> "تماس برقرار نشد"
            else -> "تماس پایان یافت"
        }

        /**
         * 3,725,000 ms becomes 1:02:05 and 65,000 ms becomes 01:05; negative values are clamped to
         * 0. Locale.US fixes the digits before the result passes through Fa.digits.
         */
        private fun duration(ms: Long): String {
            val total = max(ms / 1000, 0L)
            val text = if (total >= 3600) "%d:%02d:%02d".format(Locale.US, total / 3600, total / 60 % 60, total % 60)
                       else "%02d:%02d".format(Locale.US, total / 60, total % 60)
            return Fa.digits(text)
        }

        private const val TILE_W = 96
        private const val TILE_H = 136
        private const val BIG = 68
        private const val SMALL = 60
        private const val TINY = 46
        private const val AVATAR = 104
        private const val KEY = 88

        /**
         * Entry point for outgoing calls; NEW_TASK lets it be started from a context that is not
         * an activity.
         */
        fun dial(context: Context, phone: String, name: String?, video: Boolean = false) {
            context.startActivity(
                Intent(context, CallActivity::class.java)
                    .putExtra(EXTRA_PHONE, phone)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_VIDEO, video)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
