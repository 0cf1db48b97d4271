/*
 * Picks a mode in onCreate and then builds one of two view trees in code: the unlock screen in
 * showUnlock, or the shared wizard page in buildSetupLayout, which showSetup fills in for each
 * Step. Unlock attempts go to AppLock on a worker thread, and the result comes back to the main
 * thread. AppLock counts failures and may start a lockout, which refreshLockout counts down by
 * re-posting the tick runnable on the main-thread handler. Fingerprint unlock and enrolment both
 * go through Biometric.authenticate and are accepted only when AppLock.proves the returned cipher.
 * The new pattern stays in firstPattern until saveLock persists it. Every screen change or stop
 * cancels any scan that is still running.
 */
package ir.zentelin.app.lock

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.R
import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.data.Store
import ir.zentelin.app.permissions.Permissions
import ir.zentelin.app.permissions.PermissionsActivity
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.oval
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.scrollWithHint
import ir.zentelin.app.ui.space
import ir.zentelin.app.ui.tinted
import ir.zentelin.app.util.Fa

/**
 * The lock screen.
 *
 * Three roles share one activity:
 *  - SETUP    — first run. walks the user through the guided wizard: introduce the
 *               lock, set the pattern, then (optionally) enrol fingerprint.
 *  - UNLOCK   — once a lock exists: draw the pattern or use the fingerprint.
 *  - CHANGE   — replace the existing pattern, behind the current one.
 *
 * The drawn pattern always works; fingerprint is offered alongside it when usable.
 */
class AppLockActivity : Activity() {

    /**
     * Chosen once in onCreate from AppLock.isConfigured and EXTRA_CHANGE; the value decides
     * greetings, button labels, what Back does and whether close() or the wizard follows a
     * successful unlock.
     */
    private enum class Mode { SETUP, UNLOCK, CHANGE }
    /**
     * CONFIRM is the second drawing of the same pattern; renderDots shows it as DRAW, and FINGER
     * is reached only when hasFingerStep() is true.
     */
    private enum class Step { WELCOME, DRAW, CONFIRM, FINGER, DONE }

    /**
     * Defaults to UNLOCK until onCreate overwrites it, before anything is rendered.
     */
    private var mode: Mode = Mode.UNLOCK
    /**
     * Current wizard step, written only inside showSetup's render block; onResume reads it to
     * detect a return from the enrolment settings.
     */
    private var step: Step = Step.WELCOME

    /**
     * Wizard widgets; they are initialized only by buildSetupLayout, so the render functions must
     * run after it (showSetup guarantees this).
     */
    private lateinit var page: LinearLayout
    private lateinit var content: LinearLayout
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var iconImage: ImageView
    private lateinit var iconFrame: FrameLayout
    private lateinit var errorText: TextView
    private lateinit var dots: LinearLayout

    /**
     * Wizard footer buttons; showSetup resets both before each step so every renderX only sets
     * what it needs.
     */
    private lateinit var primary: FButton
    private lateinit var secondary: FButton

    /// The pattern being drawn / held for confirmation during setup.
    private var firstPattern: List<Int>? = null

    /**
     * Set by setBusy while the lock is being saved; enrollBiometric and saveLock return early
     * while it is true.
     */
    private var busy = false

    /// True on the unlock screen (fresh render) vs. the wizard.
    private var onUnlockScreen = false

    /// Set while the system enrollment screen is open; returning here should
    /// resume the fingerprint step of the wizard.
    private var awaitingEnrollment = false

    /// Unlock-screen widgets, re-bound every time it is built.
    private lateinit var status: TextView
    /**
     * Built in showUnlock only; methods that touch it are guarded by onUnlockScreen or run only
     * from the unlock screen.
     */
    private lateinit var pattern: PatternView

    /// One automatic biometric prompt per visit.
    private var autoPrompted = false
    /**
     * Main-looper handler for every delayed step here; showSetup and onDestroy clear all of its
     * pending posts at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Countdown runnable: refreshLockout re-posts it every 500 ms while a lockout lasts and
     * removes it first to avoid stacking copies.
     */
    private val tick = Runnable { refreshLockout() }

    /// The in-flight fingerprint operation, cancelled on stop.
    private var fingerCancel: CancellationSignal? = null

    /// The running alpha pulse on the fingerprint glyph, if any.
    private var pulse: ObjectAnimator? = null

    /**
     * Applies the palette before any view is built, so colours read from Palette during layout
     * come from the theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.applyTo(this)
        isShowing = true

        // An unconfigured lock always means SETUP, even if EXTRA_CHANGE was passed.
        mode = when {
            !AppLock.isConfigured(this) -> Mode.SETUP
            intent.getBooleanExtra(EXTRA_CHANGE, false) -> Mode.CHANGE
            else -> Mode.UNLOCK
        }
        // The first wizard step is drawn without the slide animation, since there is no previous
        // page to slide away.
        if (mode == Mode.SETUP) showSetup(Step.WELCOME, animate = false)
        else showUnlock()
    }

    /**
     * Refreshes the lockout state on every return, because the remaining time may have run down
     * while the activity was in the background.
     */
    override fun onResume() {
        super.onResume()
        // autoPrompted is reset in onStop, so each return to the foreground allows one automatic
        // fingerprint prompt.
        if (onUnlockScreen) {
            refreshLockout()
            // Prompt once automatically, shortly after the screen shows.
            if (!autoPrompted && fingerCancel == null) {
                autoPrompted = true
                // The delayed check repeats onUnlockScreen, because a successful pattern in CHANGE
                // mode may have switched to the wizard during the 280 ms delay.
                handler.postDelayed({
                    if (onUnlockScreen) startBiometricUnlock()
                }, 280)
            }
        } else if (step == Step.FINGER && awaitingEnrollment) {
            // Back from the system enrollment screen: re-render the fingerprint step.
            awaitingEnrollment = false
            showSetup(Step.FINGER, animate = false)
        }
    }

    /**
     * Runs before the activity goes invisible, so opening the enrolment settings also cancels any
     * in-flight scan and the countdown tick.
     */
    override fun onStop() {
        super.onStop()
        // No scan should outlive the screen.
        cancelFingerprint()
        // Lets the next onResume auto-prompt again.
        autoPrompted = false
        handler.removeCallbacks(tick)
    }

    /**
     * isShowing is cleared before super, and all pending posts are removed so no delayed close()
     * or render runs on a destroyed activity.
     */
    override fun onDestroy() {
        isShowing = false
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ─── Unlock ───────────────────────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In CHANGE mode Back cancels; otherwise it sends the app to the
        // background instead of getting around the lock.
        if (mode == Mode.CHANGE) finish() else moveTaskToBack(true)
    }

    /**
     * Reports success to the caller with RESULT_OK after AppLock.markUnlocked, then fades out with
     * no enter animation.
     */
    private fun close() {
        AppLock.markUnlocked()
        setResult(RESULT_OK)
        finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    /**
     * Horizontal wobble that settles back to 0 over 380 ms; it is used to draw attention to a new
     * error line.
     */
    private fun shake(view: View) {
        ObjectAnimator.ofFloat(
            view, "translationX",
            0f, dpf(10f), -dpf(10f), dpf(6f), -dpf(6f), dpf(2f), 0f,
        ).setDuration(380).start()
    }

    /** A pattern field painted entirely in the theme. */
    private fun newPattern() = PatternView(this).apply {
        // Success and active share the primary colour, so a correct pattern is shown in the same
        // colour as one being drawn.
        idleColor = Palette.lineStrong
        activeColor = Palette.primary
        successColor = Palette.primary
        errorColor = Palette.danger
    }

    /**
     * Square side of the pattern field: 80 dp narrower than the screen, capped at 280 dp. For
     * example, at 1080 px width and density 3, min(1080-240, 840) gives 840 px.
     */
    private fun patternSize(): Int {
        val screen = resources.displayMetrics.widthPixels
        return minOf(screen - dp(80), dp(280))
    }

    /**
     * First whitespace-delimited word of the trimmed profile name, or empty when there is no
     * profile or name; for example, " A B " gives "A".
     */
    private fun firstName(): String =
        Store.profile(this)?.name?.trim()?.substringBefore(' ').orEmpty()

    /**
     * Rebuilds the whole unlock tree and rebinds status, pattern and fingerButton; onUnlockScreen
     * is set first so refreshLockout and startPulse target these widgets.
     */
    private fun showUnlock() {
        onUnlockScreen = true
        val root = column(Gravity.CENTER_HORIZONTAL)
        root.setBackgroundColor(Palette.bg)
        root.setPadding(dp(24), dp(24), dp(24), dp(44))

        // The top portion is spare: the brand and one personalized line.
        root.addView(space(weight = 1f))

        // Brand mark above the greeting, fixed at 52 dp.
        val mark = ImageView(this).apply {
            setImageResource(R.drawable.brand_mark)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        root.addView(mark, lp(dp(52), dp(52)).margins(bottom = dp(20)))

        val name = firstName()
        // CHANGE mode uses an identity-check heading; otherwise the first name is used if present,
        // falling back to the app name.
        val greeting = when {
            mode == Mode.CHANGE -> "تأیید هویت"
            name.isNotEmpty() -> "سلام، $name"
            else -> getString(R.string.app_name)
        }
        root.addView(label(greeting, 19f, Palette.text, W.BOLD, Gravity.CENTER), lp())

        // minLines = 2 reserves room so one-line and two-line messages don't shift the pattern
        // field.
        root.addView(
            label("", 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.6f).also {
                it.setPadding(dp(8), dp(8), dp(8), 0)
                it.minLines = 2
                status = it
            },
            lp(),
        )

        root.addView(space(weight = 0.9f))

        // ── the pattern field ──
        pattern = newPattern().also {
            // A new stroke resets the message to its default unless a lockout is running, because
            // the countdown line must stay visible then.
            it.onStart = { if (AppLock.lockoutRemaining(this) == 0L) setStatus(defaultStatus()) }
            // Each finished stroke is passed to verifyUnlock with the connected dot indices.
            it.onComplete = { dots -> verifyUnlock(dots) }
        }
        // The same computed size for both sides keeps the field square.
        root.addView(pattern, lp(patternSize(), patternSize()))

        root.addView(space(weight = 1f))

        // ── fingerprint button ──
        root.addView(
            column(Gravity.CENTER_HORIZONTAL).apply {
                // The whole column, not just the glyph, takes the click; the glyph mirrors its
                // pressed state through isDuplicateParentStateEnabled.
                isClickable = true
                isFocusable = true
                contentDescription = "ورود با اثر انگشت"
                setOnClickListener { startBiometricUnlock() }
                val glyph = ImageView(this@AppLockActivity).apply {
                    setImageDrawable(FingerprintIcon(Palette.primary, dpf(2f)))
                    setPadding(dp(15), dp(15), dp(15), dp(15))
                    background = pressable(oval(Palette.soft), dpf(28f))
                    isDuplicateParentStateEnabled = true
                }
                addView(glyph, lp(dp(56), dp(56)))
                addView(
                    label("اثر انگشت", 11f, Palette.muted, weight = W.MEDIUM),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(top = dp(8)),
                )
            }.also { fingerButton = it },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        // Cancel in CHANGE mode; otherwise offers a reset of a forgotten pattern.
        root.addView(
            label(
                if (mode == Mode.CHANGE) "انصراف" else "الگو را فراموش کرده‌اید؟",
                12f, Palette.muted, weight = W.MEDIUM, gravity = Gravity.CENTER,
            ).also { view ->
                view.setPadding(dp(16), dp(12), dp(16), dp(8))
                // A pressable with no base drawable gives the text link a press highlight but no
                // fill.
                view.background = pressable(null, dpf(14f))
                view.setOnClickListener {
                    if (mode == Mode.CHANGE) finish() else confirmForgot()
                }
            },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(top = dp(12)),
        )

        // Must come before updateFingerButton and setStatus, which work on the views just created.
        setContentView(root)

        // INVISIBLE rather than GONE keeps the layout identical whether or not fingerprint is
        // usable.
        updateFingerButton()
        // Tell the user why fingerprint unlock was turned off.
        if (AppLock.biometricRevoked(this)) {
            setStatus(
                "اثر انگشت تازه‌ای روی گوشی ثبت شده؛ برای امنیت، ورود با اثر انگشت خاموش شد. با الگو وارد شوید.",
                error = true,
            )
        } else {
            // Without a revoked notice, the status line starts with the mode- and
            // biometric-dependent default.
            setStatus(defaultStatus())
        }
        // Re-applies any running lockout to the freshly built field, disabling and dimming it.
        refreshLockout()
    }

    /**
     * Points at the unlock screen's fingerprint column; buildSetupLayout clears it so startPulse
     * and updateFingerButton then do nothing to it.
     */
    private var fingerButton: View? = null

    /**
     * Three cases in order: CHANGE mode, then biometric usable, then pattern only.
     */
    private fun defaultStatus(): String = when {
        mode == Mode.CHANGE -> "برای تغییر قفل، الگوی فعلی را بکشید"
        AppLock.biometricUsable(this) -> "با اثر انگشت یا الگو وارد شوید"
        else -> "برای ورود، الگوی خود را بکشید"
    }

    /**
     * error switches the colour to danger; buzz also shakes the line.
     */
    private fun setStatus(text: String, error: Boolean = false, buzz: Boolean = false) {
        status.text = text
        status.setTextColor(if (error) Palette.danger else Palette.muted)
        if (buzz) shake(status)
    }

    /**
     * Biometric usability is read fresh from AppLock on each call, so the button follows changes
     * such as a revoked key.
     */
    private fun updateFingerButton() {
        // Shown only while biometric unlock is usable.
        fingerButton?.visibility = if (AppLock.biometricUsable(this)) View.VISIBLE else View.INVISIBLE
    }

    /**
     * True while a worker thread checks a pattern; it blocks a second submission until the result
     * is back.
     */
    private var verifying = false

    // ─── Verification off the main thread ─────────────────────────────────────

    private fun verifyUnlock(dots: List<Int>) {
        // Strokes finished during a check or a lockout are ignored entirely, with no message and
        // no failure counted.
        if (verifying || AppLock.lockoutRemaining(this) > 0) return

        // Too short: say so beneath the field.
        if (dots.size < AppLock.MIN_DOTS) {
            // A pattern shorter than four dots is rejected here without calling AppLock, so it
            // never adds to the failure streak.
            pattern.mark(PatternView.State.ERROR, holdMs = 900)
            setStatus("دست‌کم ${Fa.digits(AppLock.MIN_DOTS)} نقطه را به هم وصل کنید", error = true, buzz = true)
            return
        }

        // Input stays disabled until the worker answers; it is re-enabled only on failure, because
        // success leaves the screen.
        verifying = true
        pattern.inputEnabled = false
        // The worker captures the application context rather than the activity.
        val app = applicationContext
        // AppLock.check runs off the main thread; its result is delivered back through
        // runOnUiThread.
        Thread {
            val ok = AppLock.check(app, dots)
            runOnUiThread {
                verifying = false
                // If the activity is finishing, the result is dropped, so neither success nor
                // failure is recorded.
                if (isFinishing) return@runOnUiThread
                if (ok) {
                    // Paint the green check, then leave.
                    pattern.mark(PatternView.State.SUCCESS)
                    unlocked()
                } else {
                    pattern.inputEnabled = true
                    wrongPattern()
                }
            }
        }.start()
    }

    private fun wrongPattern() {
        // AppLock updates the failure streak and its own lockout; the return value is what the
        // message below displays.
        val attemptsLeft = AppLock.recordFailure(this)
        pattern.mark(PatternView.State.ERROR, holdMs = 1000L)
        pattern.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // If this failure started a lockout, the countdown replaces the plain error line.
        if (AppLock.lockoutRemaining(this) > 0L) {
            refreshLockout()
            shake(status)
        } else {
            // The attempts-left number is appended only while it is 3 or less; above that the message
            // carries no count.
            val left = Fa.digits(attemptsLeft)
            setStatus(
                if (attemptsLeft <= 3) "الگو اشتباه است · $left تلاش دیگر"
                else "الگو اشتباه است",
                error = true,
                buzz = true,
            )
        }
    }

    /**
     * Shared by pattern and fingerprint success: record the success, clear the revoked notice,
     * mark unlocked, and stop any scan.
     */
    private fun unlocked() {
        AppLock.recordSuccess(this)
        // Clear any notice shown after a biometric change.
        AppLock.clearRevokedNotice(this)
        AppLock.markUnlocked()
        cancelFingerprint()
        // Brief beat so the green is seen, never lingered on.
        handler.postDelayed({
            // In CHANGE mode, passing the current pattern leads into the wizard's DRAW step;
            // showSetup rebuilds the layout because onUnlockScreen is still true.
            if (mode == Mode.CHANGE) showSetup(Step.DRAW, animate = false)
            else close()
        }, 180)
    }

    /** Keep the "try again in …" line honest while a lockout runs down. */
    private fun refreshLockout() {
        // Only the unlock screen has status and pattern bound, so the wizard never runs the
        // countdown.
        if (!onUnlockScreen) return
        handler.removeCallbacks(tick)
        val left = AppLock.lockoutRemaining(this)
        if (left > 0L) {
            pattern.inputEnabled = false
            pattern.alpha = 0.35f
            // Rounds up to whole seconds, and minutes are rounded up again. For example, 61500 ms
            // gives 62 s, which shows as 2 minutes, and 1 ms shows as 1 second.
            val seconds = (left + 999) / 1000
            val humanized = if (seconds < 60) "${Fa.digits(seconds)} ثانیه" else "${Fa.digits((seconds + 59) / 60)} دقیقه"
            setStatus("تلاش‌های اشتباه زیاد بود؛ $humanized دیگر دوباره امتحان کنید", error = true)
            handler.postDelayed(tick, 500)
        } else if (pattern.alpha < 1f) {
            pattern.inputEnabled = true
            pattern.alpha = 1f
            setStatus(defaultStatus())
        }
    }

    // ─── Biometric on the unlock screen ──────────────────────────────────────

    private fun startBiometricUnlock() {
        // Returns early if biometric use is off or a scan is already in flight, because
        // fingerCancel is non-null for exactly that span.
        if (!AppLock.biometricUsable(this) || fingerCancel != null) return
        // A null cipher means AppLock could not provide the unlock key; the button is re-evaluated
        // and, if biometric access was revoked, the reason is shown.
        val cipher = AppLock.unlockCipher(this)
        if (cipher == null) {
            updateFingerButton()
            if (AppLock.biometricRevoked(this)) {
                setStatus(
                    "اثر انگشت تازه‌ای روی گوشی ثبت شده؛ برای امنیت، ورود با اثر انگشت خاموش شد. با الگو وارد شوید.",
                    error = true,
                )
            }
            return
        }
        // The pulse runs while the prompt starts; from P on it is stopped again right after the
        // authenticate call.
        startPulse()
        // The returned cancellation signal marks a scan as in flight until fingerDone or
        // cancelFingerprint clears it.
        fingerCancel = Biometric.authenticate(
            this,
            cipher,
            title = if (mode == Mode.CHANGE) "تأیید هویت" else "ورود به فینگت",
            subtitle = "انگشت خود را روی حسگر بگذارید",
            negative = "استفاده از الگو",
            callbacks = Biometric.Callbacks(
                onListening = { setStatus("انگشت خود را روی حسگر بگذارید یا الگو را بکشید") },
                onHint = { message -> setStatus(message, error = true, buzz = true) },
                onSuccess = { cipher ->
                    // Accept only a cipher that proves the unlock key was used.
                    fingerDone()
                    if (AppLock.proves(cipher)) {
                        pattern.mark(PatternView.State.SUCCESS)
                        unlocked()
                    } else {
                        setStatus("اثر انگشت تأیید نشد؛ با الگو وارد شوید", error = true)
                    }
                },
                onError = { message ->
                    fingerDone()
                    setStatus(message ?: defaultStatus(), error = message != null)
                },
            ),
        )
        // From Android P on the system shows its own prompt, so the pulse stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) stopPulse()
    }

    /**
     * Called from every terminal callback so that a new scan can start and the glyph stops
     * pulsing.
     */
    private fun fingerDone() {
        fingerCancel = null
        stopPulse()
    }

    /** Cancel a scan in flight. */
    fun cancelFingerprint() {
        // Cancels only a signal that is not already cancelled, then clears it in every case so
        // startBiometricUnlock is unblocked.
        fingerCancel?.takeIf { !it.isCanceled }?.cancel()
        fingerCancel = null
        stopPulse()
    }

    private fun startPulse() {
        // The pulse target is the unlock screen's fingerprint column, else the wizard icon once it
        // exists; with neither, no animation starts.
        val target = when {
            onUnlockScreen -> fingerButton
            this::iconFrame.isInitialized -> iconFrame
            else -> null
        } ?: return
        // Stops any earlier pulse so two animators never fight over the same alpha.
        stopPulse()
        pulse = ObjectAnimator.ofFloat(target, "alpha", 1f, 0.45f).apply {
            duration = 700
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    private fun stopPulse() {
        // Cancelling leaves the view at its mid-animation alpha, so the target is set back to
        // fully opaque.
        pulse?.cancel()
        (pulse?.target as? View)?.alpha = 1f
        pulse = null
    }

    /**
     * Forgotten pattern: the only way out is a reset that also signs out of the
     * accounts on this device.
     */
    private fun confirmForgot() {
        // Bottom sheet with a destructive reset button and a cancel button; only the reset path
        // closes the lock screen.
        Sheet(this)
            .header(
                "بازنشانی قفل",
                "الگو فقط روی همین گوشی است و راه بازیابی ندارد. با بازنشانی از همه‌ی حساب‌های فینگت روی این گوشی خارج می‌شوید و دوباره با کد پیامکی وارد می‌شوید.",
            )
            .also { sheet ->
                sheet.body.addView(
                    button("بازنشانی و خروج از حساب", FButton.Kind.DANGER) {
                        // Clears the lock with its biometric key, signs out of every account
                        // (signOutAll opens sign-in), then finishes without markUnlocked or RESULT_OK.
                        AppLock.reset(this)
                        ZentelinApp.signOutAll(this)
                        sheet.dismiss()
                        finish()
                        overridePendingTransition(0, android.R.anim.fade_out)
                    },
                    lp().margins(top = dp(22)),
                )
                sheet.body.addView(
                    button("انصراف", FButton.Kind.GHOST) { sheet.dismiss() },
                    lp().margins(top = dp(6)),
                )
                sheet.show()
            }
    }

    // ─── Setup wizard ─────────────────────────────────────────────────────────

    private fun buildSetupLayout() {
        // Leaves unlock-screen mode, so refreshLockout stops and startPulse falls back to
        // iconFrame.
        onUnlockScreen = false
        fingerButton = null
        val root = column()
        root.setBackgroundColor(Palette.bg)
        root.setPadding(dp(24), dp(20), dp(24), dp(44))

        // The progress dots have a fixed 24 dp strip, so the page below doesn't jump when they are
        // hidden.
        dots = row(gravity = Gravity.CENTER).also {
            root.addView(it, lp(height = dp(24)))
        }

        // Everything that changes between steps lives on this page.
        page = column(Gravity.CENTER_HORIZONTAL).apply { setPadding(0, dp(28), 0, 0) }

        // The icon frame is 88 dp and holds the image centred; setIcon resizes the image inside
        // it.
        iconFrame = FrameLayout(this)
        iconImage = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        iconFrame.addView(iconImage, frame(dp(44), dp(44), Gravity.CENTER))
        page.addView(iconFrame, lp(dp(88), dp(88)).margins(bottom = dp(24)))

        title = label("", 21f, Palette.text, W.BOLD, Gravity.CENTER)
        page.addView(title, lp())

        body = label("", 14f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f).also {
            it.setPadding(dp(8), dp(10), dp(8), 0)
        }
        page.addView(body, lp())

        // A slot for the varying control (the pattern, or a finish pad).
        content = column(Gravity.CENTER_HORIZONTAL).apply { setPadding(0, dp(18), 0, 0) }
        page.addView(content, lp())

        errorText = label("", 13f, Palette.danger, W.MEDIUM, Gravity.CENTER).apply {
            visibility = View.GONE
            setPadding(0, dp(12), 0, 0)
        }
        page.addView(errorText, lp())

        root.addView(
            scrollWithHint(ScrollView(this).apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(page)
            }),
            lp(height = 0, weight = 1f),
        )

        // The primary button is visible by default; secondary starts GONE and each step decides
        // whether to show it.
        primary = button("").also { root.addView(it, lp().margins(top = dp(12))) }
        secondary = button("", FButton.Kind.GHOST).also {
            it.visibility = View.GONE
            root.addView(it, lp().margins(top = dp(4)))
        }

        setContentView(root)
    }

    /**
     * Any status other than NONE counts, including one that isn't READY; renderFinger then offers
     * to open enrolment instead.
     */
    private fun hasFingerStep(): Boolean =
        AppLock.biometricStatus(this) != AppLock.Biometric.NONE

    /**
     * Lists only DRAW and an optional FINGER; WELCOME, CONFIRM and DONE are not counted as
     * progress steps.
     */
    private fun steps(): List<Step> = buildList {
        add(Step.DRAW)
        if (hasFingerStep()) add(Step.FINGER)
    }

    /** Progress shows the *wizard* steps, collapsing CONFIRM into DRAW. */
    private fun renderDots() {
        // Dots are rebuilt from scratch on every step, because the step list can change when
        // biometric status changes.
        dots.removeAllViews()
        val list = steps()
        // With fewer than two steps, or on WELCOME or DONE, the strip is INVISIBLE and keeps its
        // height.
        dots.visibility = if (list.size < 2 || step == Step.WELCOME || step == Step.DONE) View.INVISIBLE else View.VISIBLE

        // For example, with [DRAW, FINGER], CONFIRM maps to index 0; WELCOME and DONE give -1,
        // which matches no dot.
        val current = when (step) {
            Step.CONFIRM -> list.indexOf(Step.DRAW)
            else -> list.indexOf(step)
        }
        // The current dot is 20 dp wide; earlier dots are primary at 0.4 alpha and later ones are
        // lineStrong, all 6 dp tall.
        list.forEachIndexed { index, _ ->
            val active = index == current
            val dot = View(this).apply {
                background = rounded(
                    dpf(3f),
                    if (active || index < current) Palette.primary else Palette.lineStrong,
                )
                alpha = if (index < current) 0.4f else 1f
            }
            dots.addView(
                dot,
                lp(dp(if (active) 20 else 6), dp(6)).margins(start = dp(3), end = dp(3)),
            )
        }
    }

    /**
     * Null or blank text hides the line entirely; the shake fires only when something is actually
     * shown.
     */
    private fun showError(text: String?, buzz: Boolean = false) {
        errorText.text = text ?: ""
        errorText.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        if (buzz && !text.isNullOrBlank()) shake(errorText)
    }

    /**
     * While busy, the primary button shows its loading state and the secondary button cannot be
     * pressed.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        primary.setLoading(value)
        secondary.isEnabled = !value
    }

    /**
     * A drawable takes precedence over res. raw draws the resource untinted at 72 dp without the
     * circle; otherwise a tinted 40 dp icon sits on the circle colour.
     */
    private fun setIcon(res: Int? = null, tint: Int = Palette.primary, circle: Int = Palette.soft, raw: Boolean = false, drawable: Drawable? = null) {
        // With neither res nor drawable, the whole icon area is removed from the layout.
        if (res == null && drawable == null) {
            iconFrame.visibility = View.GONE
            return
        }
        iconFrame.visibility = View.VISIBLE
        iconFrame.background = if (raw) null else oval(circle)
        iconImage.layoutParams = frame(
            if (raw) dp(72) else dp(40), if (raw) dp(72) else dp(40), Gravity.CENTER,
        )
        // res is asserted non-null only on the path where drawable is null, which the early return
        // above guarantees.
        iconImage.setImageDrawable(
            drawable ?: if (raw) getDrawable(res!!) else tinted(res!!, tint),
        )
    }

    /** Step change with the page sliding one way and back in the other. */
    private fun showSetup(target: Step, animate: Boolean = true) {
        // Builds the wizard layout the first time, and again when coming from the unlock screen,
        // whose tree replaced it.
        if (onUnlockScreen || !::page.isInitialized) buildSetupLayout()

        val render = {
            cancelFingerprint() // never leave a scan running across a screen change
            handler.removeCallbacksAndMessages(null)
            step = target
            page.gravity = if (target == Step.WELCOME || target == Step.DONE) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
            renderDots()
            showError(null)
            content.removeAllViews()
            primary.visibility = View.VISIBLE
            primary.setOnClickListener(null)
            secondary.visibility = View.GONE
            secondary.setOnClickListener(null)
            setBusy(false)
            when (target) {
                Step.WELCOME -> renderWelcome()
                Step.DRAW -> renderPattern(confirm = false)
                Step.CONFIRM -> renderPattern(confirm = true)
                Step.FINGER -> renderFinger()
                Step.DONE -> renderDone()
            }
        }

        // Without animation the page is re-rendered in place; with it, render runs between a 150
        // ms slide out and a 200 ms slide in.
        if (!animate) { render(); return }

        // The page exits 40 dp to one side while fading out, jumps to the opposite side, and
        // slides back to 0.
        val drift = dpf(40f)
        page.animate().translationX(drift).alpha(0f).setDuration(150).withEndAction {
            render()
            page.translationX = -drift
            page.animate().translationX(0f).alpha(1f).setDuration(200).start()
        }.start()
    }

    // ── 1 · Welcome ──
    private fun renderWelcome() {
        // The brand mark is drawn raw: larger, with no tint and no circle behind it.
        setIcon(R.drawable.brand_mark, raw = true)
        val name = firstName()
        title.text = if (name.isNotEmpty()) "خوش آمدید، $name" else "به فینگت خوش آمدید"
        body.text = "برای امنیت حساب، یک قفل روی همین گوشی می‌سازیم. فقط هنگام تأیید ورود به سایت‌ها از شما خواسته می‌شود."
        primary.setLabel("ساخت قفل")
        primary.setOnClickListener { showSetup(Step.DRAW) }
    }

    private fun openEnrollment() {
        // Ordered from most to least specific: the biometric enrolment screen on R and later,
        // fingerprint enrolment on P and later, then general security settings.
        val intents = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                    Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
                ))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                add(Intent(Settings.ACTION_FINGERPRINT_ENROLL))
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        // Try each settings screen in turn until one opens.
        for (enroll in intents) {
            // Each candidate is tried in turn; a missing activity or a security refusal moves on
            // to the next one.
            try {
                // AppLock.allowExternal is called before each launch attempt.
                AppLock.allowExternal()
                awaitingEnrollment = true
                startActivity(enroll)
                return
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        // Reached only when no settings screen opened, so onResume must not treat the next return
        // as an enrolment return.
        awaitingEnrollment = false
        showError("تنظیمات اثر انگشت گوشی باز نشد؛ از تنظیمات گوشی، بخش «امنیت»، اثر انگشت را ثبت کنید.")
    }

    // ── 2 · Draw + 3 · Confirm ──
    private fun renderPattern(confirm: Boolean) {
        // The pattern steps have no icon, which leaves room for the field.
        setIcon()
        title.text = if (confirm) "تکرار الگو" else "الگوی ورود را بکشید"
        body.text = if (confirm)
            "برای اطمینان، همان الگو را دوباره بکشید."
        else
            "دست‌کم ${Fa.digits(AppLock.MIN_DOTS)} نقطه را به هم وصل کنید."

        // The pattern steps are driven by drawing, so the primary button is hidden and only
        // secondary is offered.
        primary.visibility = View.GONE

        val field = newPattern()
        field.onStart = { showError(null) }
        field.onComplete = { dots -> onSetupPattern(field, dots, confirm) }
        content.addView(
            field,
            lp(patternSize(), patternSize()).margins(top = dp(20)),
        )

        secondary.visibility = View.VISIBLE
        // The secondary button restarts from scratch on CONFIRM, cancels in CHANGE mode, and
        // returns to WELCOME in SETUP.
        if (confirm) {
            secondary.setLabel("کشیدن الگوی تازه")
            secondary.setOnClickListener { firstPattern = null; showSetup(Step.DRAW) }
        } else if (mode == Mode.CHANGE) {
            secondary.setLabel("انصراف")
            secondary.setOnClickListener { finish() }
        } else {
            secondary.setLabel("بازگشت")
            secondary.setOnClickListener { showSetup(Step.WELCOME) }
        }
    }

    /**
     * Handles a finished stroke in the wizard: the first drawing is kept, the second must equal
     * it.
     */
    private fun onSetupPattern(field: PatternView, dots: List<Int>, confirm: Boolean) {
        // Too short: show the red cue.
        if (dots.size < AppLock.MIN_DOTS) {
            field.mark(PatternView.State.ERROR, holdMs = 1000L)
            showError("دست‌کم ${Fa.digits(AppLock.MIN_DOTS)} نقطه را به هم وصل کنید", buzz = true)
            return
        }

        // The first drawing is held only in memory; nothing is saved until saveLock.
        if (!confirm) {
            firstPattern = dots
            // Confirm the keeper with green until the screen advances.
            field.mark(PatternView.State.SUCCESS)
            field.inputEnabled = false
            // The CONFIRM step follows after 350 ms, leaving time for the success colour to be
            // seen; a render in between would cancel this post.
            handler.postDelayed({ showSetup(Step.CONFIRM) }, 350)
            return
        }

        // List equality checks both the order and the indices, so [0,1,2,5] matches itself but not
        // [5,2,1,0].
        if (dots == firstPattern) {
            field.mark(PatternView.State.SUCCESS)
            field.inputEnabled = false
            // After 300 ms the wizard moves to FINGER or saves the pattern-only lock;
            // hasFingerStep is read again at that moment.
            handler.postDelayed({
                // Both drawings match: offer fingerprint if possible, else save.
                if (hasFingerStep()) showSetup(Step.FINGER) else saveLock(biometric = false)
            }, 300)
        } else {
            field.mark(PatternView.State.ERROR, holdMs = 1000L)
            field.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            showError("با الگوی قبلی یکی نیست؛ دوباره بکشید", buzz = true)
        }
    }

    // ── 4 · Finger ──
    private fun renderFinger() {
        // READY decides whether the primary button enrols the app key or opens the phone's
        // enrolment settings.
        val ready = AppLock.biometricStatus(this) == AppLock.Biometric.READY
        setIcon(drawable = FingerprintIcon(Palette.primary, dpf(2.2f)))
        title.text = "ورود با اثر انگشت"
        body.text = if (ready)
            "سریع‌تر وارد شوید و درخواست‌های ورود به سایت‌ها را با یک لمس تأیید کنید. الگو هم همیشه کار می‌کند."
        else
            "اول یک اثر انگشت در تنظیمات گوشی ثبت کنید."
        primary.setLabel(if (ready) "فعال‌سازی اثر انگشت" else "ثبت اثر انگشت در گوشی")
        // Only a READY status authenticates here; otherwise the user is sent to enrol a finger
        // first.
        primary.setOnClickListener {
            if (ready) enrollBiometric() else openEnrollment()
        }
        secondary.visibility = View.VISIBLE
        secondary.setLabel("فعلاً فقط با الگو")
        secondary.setOnClickListener { saveLock(biometric = false) }
    }

    /**
     * Enables fingerprint unlock by authenticating once with the enrollment
     * cipher; the lock is saved with fingerprint only if the cipher proves it.
     */
    private fun enrollBiometric() {
        // Ignored while a save runs or a scan is already in flight.
        if (busy || fingerCancel != null) return
        showError(null)
        // Status is checked again because it may have changed since renderFinger ran.
        if (AppLock.biometricStatus(this) != AppLock.Biometric.READY) {
            showError("اثر انگشتی روی گوشی ثبت نیست؛ فعلاً با الگو ادامه دهید.")
            return
        }
        // A null enrolment cipher keeps the user on this step with an error; the pattern-only
        // option stays available.
        val cipher = AppLock.enrollmentCipher()
        if (cipher == null) {
            showError("این گوشی اجازه‌ی ثبت اثر انگشت برای اپ را نداد؛ فعلاً با الگو ادامه دهید.")
            return
        }
        // The glyph pulse is used only below P; from P on the system prompt gives the feedback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) startPulse()
        // On success, a cipher that AppLock proves leads to saving with fingerprint; any other
        // outcome stays on this step.
        fingerCancel = Biometric.authenticate(
            this,
            cipher,
            title = "ثبت اثر انگشت",
            subtitle = "انگشت خود را روی حسگر بگذارید",
            negative = "انصراف",
            callbacks = Biometric.Callbacks(
                onListening = { showError(null) },
                onHint = { message -> showError(message, buzz = true) },
                onSuccess = { cipher ->
                    fingerDone()
                    if (AppLock.proves(cipher)) saveLock(biometric = true)
                    else showError("اثر انگشت تأیید نشد؛ دوباره امتحان کنید.")
                },
                onError = { message -> fingerDone(); showError(message) },
            ),
        )
    }

    /** The pattern is stored here — never earlier. */
    private fun saveLock(biometric: Boolean) {
        // Without a held pattern there is nothing to save, so the wizard restarts at DRAW.
        val keep = firstPattern ?: run { showSetup(Step.DRAW); return }
        // Guards against a second save while the first is still running.
        if (busy) return
        setBusy(true)

        val app = applicationContext
        // AppLock.save runs on a worker thread; UI follow-up is posted back through runOnUiThread.
        Thread {
            AppLock.save(app, keep, biometric)
            runOnUiThread {
                // The drawn pattern is dropped from memory once saved.
                firstPattern = null
                setBusy(false)
                // In SETUP, the permissions walkthrough follows once the lock is
                // saved. CHANGE mode skips it.
                if (mode == Mode.SETUP && !Permissions.all(this)) {
                    startActivityForResult(PermissionsActivity.setupIntent(this), REQ_PERMISSIONS)
                    return@runOnUiThread
                }
                showSetup(Step.DONE)
            }
        }.start()
    }

    /**
     * Whatever the walkthrough's result code, the wizard moves to DONE.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No animation is needed here, because the activity is just becoming visible again.
        if (requestCode == REQ_PERMISSIONS) showSetup(Step.DONE, animate = false)
    }

    // ── 5 · Done ──
    private fun renderDone() {
        // A success-coloured check on its soft circle.
        setIcon(R.drawable.ic_check, Palette.success, Palette.successSoft)
        // AppLock.biometricEnabled is read after the save, so the text matches what was actually
        // stored.
        val withFinger = AppLock.biometricEnabled(this)
        title.text = "قفل فینگت آماده است"
        body.text = if (withFinger)
            "از این به بعد ورود به سایت‌ها را با اثر انگشت یا الگوی شما تأیید می‌کنید."
        else
            "از این به بعد ورود به سایت‌ها را با الگوی شما تأیید می‌کنید."
        // Both labels call close(), which marks the app unlocked and returns RESULT_OK.
        primary.setLabel(if (mode == Mode.CHANGE) "تمام" else "ورود به فینگت")
        primary.setOnClickListener { close() }
    }

    /**
     * EXTRA_CHANGE is read in onCreate; isShowing is written from the activity's lifecycle.
     */
    companion object {
        // Starts in CHANGE mode, which asks for the current pattern before
        // accepting a new one.
        const val EXTRA_CHANGE = "change"

        /**
         * Request code matched in onActivityResult to recognise the permissions walkthrough.
         */
        private const val REQ_PERMISSIONS = 41

        /** True from the lock screen's onCreate until its onDestroy. */
        @Volatile
        var isShowing: Boolean = false
    }
}
