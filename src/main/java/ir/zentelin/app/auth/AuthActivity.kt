/*
 * Runs phone sign-in as a four-step flow (phone, code, name, confirm) inside one activity whose
 * views are built in code. build() creates a fixed frame once, and show() swaps each step's views
 * into `content`. Every step is submitted through the same primary button into submit(), which
 * branches on `step`. Network calls run through Async.run against Api.client, and their callbacks
 * move the flow on: requestOtp leads to CODE, checkOtp picks NAME or an immediate verify, and
 * verify or confirm either saves the session through Store or leads to CONFIRM. When started
 * through addIntent, it hands the new phone back as a result instead of opening MainActivity.
 */
package ir.zentelin.app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.R
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.ApiError
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Store
import ir.zentelin.app.data.VerifyResult
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.service.RealtimeService
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.field
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.scrollWithHint
import ir.zentelin.app.ui.space
import ir.zentelin.app.util.Fa
import java.util.Locale

/** ورود/ثبت‌نام: شماره → کد پیامکی → (در صورت اولین ورود) نام. */
class AuthActivity : Activity() {

    /**
     * Order of the steps matters only to onBackPressed, which maps each step to the one it returns
     * to.
     */
    private enum class Step { PHONE, CODE, NAME, CONFIRM }

    /**
     * Set only inside show()'s render, so with animation it still holds the old step during the
     * 140 ms fade-out.
     */
    private var step = Step.PHONE

    /**
     * Normalized 09XXXXXXXXX number, assigned only after requestOtp succeeds; it refills the phone
     * field when the user returns to that step.
     */
    private var phone = ""
    private var code = ""
    /**
     * Number of OTP boxes; replaced by the value requestOtp returns before CODE is shown.
     */
    private var codeLength = 5
    /**
     * Result of checkOtp: true sends the flow to NAME, false signs in at once.
     */
    private var isNew = false
    /**
     * True only when the add-account extra was passed and a session already exists.
     */
    private var adding = false
    /**
     * Set by afterVerify when the server asks to end another device's session; its ticket is what
     * CONFIRM submits.
     */
    private var confirm: VerifyResult.ConfirmRequired? = null

    private lateinit var page: LinearLayout
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var content: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var primary: FButton

    /**
     * Step-specific views are recreated on each render, and these references point at the latest
     * ones.
     */
    private var phoneField: EditText? = null
    private var otp: OtpView? = null
    private var nameField: EditText? = null
    private var resend: TextView? = null
    /**
     * A single countdown shared by the CODE step; startTimer cancels the previous one before
     * creating a new one.
     */
    private var timer: CountDownTimer? = null
    /**
     * Read once in onCreate and shown every time the phone step renders, including after going
     * back to it.
     */
    private var endedNotice: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // «افزودن شماره» همین صفحهٔ ورود است که با یک فلگ اجرا می‌شود:
        // به صفحهٔ اصلی نمی‌رود و با ورودِ موفق خودش را تمام می‌کند.
        adding = intent.getBooleanExtra(EXTRA_ADD, false) && Store.signedIn(this)
        // کاربرِ واردشده (بیرون از حالت افزودن) مستقیم به صفحهٔ اصلی می‌رود.
        if (Store.signedIn(this) && !adding) {
            // With adding false, this starts the main screen and finishes, so none of the auth
            // views are built.
            openMain()
            return
        }
        Palette.applyTo(this)
        endedNotice = ZentelinApp.takeEndedNotice(this)
        build()
        // The first step appears without animation because the page has not been laid out or shown
        // yet.
        show(Step.PHONE, animate = false)
    }

    override fun onDestroy() {
        // Stops the resend countdown so its ticks do not touch views after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (step) {
            Step.PHONE ->
                // در مرحلهٔ شماره، برگشت بدون پرسش صفحه را می‌بندد.
                super.onBackPressed()
            // Going back from CODE re-renders the phone step with the last confirmed number filled
            // in.
            Step.CODE -> show(Step.PHONE)
            // Re-rendering CODE builds an empty OTP view and restarts the resend countdown.
            Step.NAME -> show(Step.CODE)
            // CONFIRM returns to PHONE rather than CODE, because the verified code has already
            // been used.
            Step.CONFIRM -> show(Step.PHONE)
        }
    }

    private fun build() {
        val root =
            column().apply {
                setBackgroundColor(Palette.bg)
                setPadding(dp(24), dp(16), dp(24), dp(44))
            }

        // In add mode a close button is the only way out besides Back, and it finishes without a
        // result.
        if (adding) {
            val headerRow = row()
            headerRow.addView(
                iconButton(
                    R.drawable.ic_close,
                    "انصراف",
                ) { finish() },
            )
            // Negative margins pull the close icon toward the top-start corner, past the root
            // padding.
            root.addView(
                headerRow,
                lp().margins(top = -dp(8), start = -dp(12)),
            )
        }

        // محتوای مرحله داخل اسکرول جابه‌جا می‌شود؛ دکمهٔ اصلی بیرون از اسکرول،
        // پایین صفحه ثابت است.
        page =
            column().apply {
                // Less top padding in add mode makes room for the close row above.
                setPadding(0, dp(if (adding) 12 else 40), 0, dp(12))
            }
        page.addView(
            ImageView(this@AuthActivity).apply {
                setImageResource(R.drawable.brand_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            lp(dp(48), dp(48)).margins(bottom = dp(32)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
        // Title and subtitle are filled by each render function, so they start empty here.
        title = label("", 24f, Palette.text, W.BLACK, Gravity.CENTER, lineSpacing = 1.3f)
        page.addView(title, lp())
        subtitle = label("", 14f, Palette.muted, W.REGULAR, Gravity.CENTER, lineSpacing = 1.75f)
        page.addView(subtitle, lp().margins(top = dp(10)))
        content = column()
        page.addView(content, lp().margins(top = dp(32)))
        errorText = label("", 13f, Palette.danger, W.MEDIUM).apply {
            visibility = View.GONE
        }
        page.addView(errorText, lp().margins(top = dp(14)))

        root.addView(
            scrollWithHint(
                ScrollView(this@AuthActivity).apply {
                    // isFillViewport lets short step content stretch to the scroll's height
                    // instead of collapsing.
                    isFillViewport = true
                    isVerticalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(page)
                },
            ),
            lp(height = 0, weight = 1f),
        )

        // This one button serves every step; its label and enabled state are set by each render
        // function.
        primary =
            button("") { submit() }.also {
                root.addView(it, lp().margins(top = dp(12)))
            }

        setContentView(root)
    }

    // ─── رندر مراحل ────────────────────────────────────────────────

    /** بدون انیمیشن، مرحله بی‌درنگ رندر می‌شود؛ وگرنه صفحه محو و جابه‌جا شده و
     *  مرحلهٔ تازه با انیمیشن برمی‌گردد. */
    private fun show(target: Step, animate: Boolean = true) {
        // Resets shared state (error text, loading spinner) before drawing the new step, so
        // leftovers from the previous step never show.
        fun render() {
            step = target
            content.removeAllViews()
            showError(null)
            primary.setLoading(false)
            when (target) {
                Step.PHONE -> renderPhone()
                Step.CODE -> renderCode()
                Step.NAME -> renderName()
                Step.CONFIRM -> renderConfirm()
            }
        }
        // Without animation the step changes synchronously, so code that runs next sees the new
        // step.
        if (!animate) { render(); return }
        val shift = dpf(32f)
        // The page fades out while sliding 32 dp, then renders, jumps to -32 dp, and slides back
        // to 0 while fading in, so the new step enters from the opposite side.
        page.animate().alpha(0f).translationX(shift).setDuration(140).withEndAction {
            render()
            page.translationX = -shift
            page.animate().alpha(1f).translationX(0f).setDuration(200).start()
        }.start()
    }

    /**
     * A null or blank message both clears the text and hides the view, so the error row takes no
     * space.
     */
    private fun showError(message: String?) {
        errorText.text = message.orEmpty()
        errorText.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Title and subtitle switch on `adding`; in normal sign-in the subtitle is hidden entirely.
     */
    private fun renderPhone() {
        title.text = if (adding) "افزودن شماره" else "ورود به فینگت"
        subtitle.text = if (adding) {
            "با شماره‌ی دیگری هم وارد شوید؛ هر وقت خواستید از بخش حساب کاربری بین شماره‌ها جابه‌جا شوید."
        } else {
            ""
        }
        subtitle.visibility = if (adding) View.VISIBLE else View.GONE

        // اگر نشست قبلی به‌خاطر ورود روی دستگاه دیگری پایان یافته، اینجا اطلاع داده می‌شود.
        endedNotice?.let { phoneNumber ->
            content.addView(
                label(
                    "نشست شماره‌ی ${Fa.phone(phoneNumber)} پایان یافت؛ این شماره روی دستگاه دیگری وارد شده است. برای استفاده از آن در این گوشی دوباره وارد شوید.",
                    12f,
                    Palette.muted,
                    W.MEDIUM,
                    lineSpacing = 1.7f,
                ).apply {
                    background = rounded(dpf(12f), Palette.surface2)
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                },
                lp().margins(bottom = dp(20)),
            )
        }

        content.addView(
            label("شماره موبایل", 12f, Palette.muted, W.MEDIUM),
            lp().margins(bottom = dp(8)),
        )
        val field =
            field(
                "۰۹۱۲ ۳۴۵ ۶۷۸۹",
                true,
                true,
            ).apply {
                inputType = InputType.TYPE_CLASS_PHONE
                // Fourteen characters leave room for spaces and a 98 prefix before normalization.
                filters = arrayOf(InputFilter.LengthFilter(14))
                imeOptions = EditorInfo.IME_ACTION_DONE
                // شماره با ارقام فارسی نمایش داده می‌شود و پیش از ارسال به
                // شکل 09… با ارقام لاتین درمی‌آید.
                setText(Fa.digits(phone))
                setSelection(length())
                // Done or a hardware Enter both go through submit(), which checks the button's
                // enabled state first.
                setOnEditorActionListener { _, actionId, event ->
                    if (
                        actionId == EditorInfo.IME_ACTION_DONE ||
                            (event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                        this@AuthActivity.submit()
                        true
                    } else {
                        false
                    }
                }
                // The watcher is attached after setText, so prefilling does not fire it;
                // refreshPhoneButton is called separately below for the initial state.
                addTextChangedListener(simpleWatcher {
                    showError(null)
                    refreshPhoneButton()
                })
            }
        phoneField = field
        content.addView(field, lp())

        primary.setLabel("دریافت کد")
        refreshPhoneButton()
        focus(field)
    }

    /** شمارهٔ واردشده را به شکل 09XXXXXXXXX درمی‌آورد؛ 989… و 9XXXXXXXXX هم
     *  به همین شکل تبدیل می‌شوند. */
    private fun normalizedPhone(): String {
        // Only the Latin digits of the field text are kept, then the country prefix is reduced.
        // Example: "989121234567" (12 digits starting with 98) becomes "09121234567", "9121234567"
        // (10 digits starting with 9) gets a leading 0, and any other shape is returned unchanged
        // and fails the check in refreshPhoneButton.
        val raw = Fa.latinDigitsOnly(phoneField?.text ?: "")
        val local = when {
            raw.startsWith("98") && raw.length == 12 -> "0" + raw.substring(2)
            else -> raw
        }
        return if (local.length == 10 && local.startsWith("9")) "0$local" else local
    }

    private fun refreshPhoneButton() {
        // Enabled only for exactly 11 digits starting with 09; submit() relies on this, because it
        // ignores clicks while the button is disabled.
        primary.isEnabled = normalizedPhone().matches(Regex("^09\\d{9}$"))
    }

    private fun renderCode() {
        title.text = "کد تأیید"
        subtitle.text =
            "کد ${Fa.digits(codeLength)} رقمی پیامک‌شده به ${Fa.phone(phone)} را وارد کنید."
        subtitle.visibility = View.VISIBLE

        val boxes =
            OtpView(this@AuthActivity, codeLength).apply {
                // Full entry submits automatically, but it still passes submit()'s guard on the
                // button's enabled state.
                onComplete = { this@AuthActivity.submit() }
                // Inside apply, `code` resolves to the OtpView's own property rather than the
                // activity's field, so this checks the digits currently typed.
                onChange = {
                    showError(null)
                    primary.isEnabled = code.length == codeLength
                }
            }
        otp = boxes
        content.addView(boxes, lp())

        // «ویرایش شماره» و «ارسال دوباره» در یک ردیف، دو طرفِ یک فاصلهٔ کشسان.
        val linkRow = row(16)
        linkRow.addView(
            label("ویرایش شماره", 13f, Palette.primary, W.BOLD).apply {
                setPadding(dp(4), dp(10), dp(4), dp(10))
                setOnClickListener { show(Step.PHONE) }
            },
            lp(width = ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        linkRow.addView(space(weight = 1f))
        resend =
            label("", 13f, Palette.muted, W.MEDIUM).apply {
                setPadding(dp(4), dp(10), dp(4), dp(10))
                setOnClickListener { resendCode() }
            }
        linkRow.addView(resend, lp(width = ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(linkRow, lp().margins(top = dp(16)))

        primary.setLabel("تأیید")
        primary.isEnabled = false
        // Each entry into CODE restarts the 60-second wait before a resend is allowed.
        startTimer()
        boxes.focus()
    }

    private fun startTimer() {
        // Cancelling first stops two timers from writing to the resend label at once.
        timer?.cancel()
        resend?.isEnabled = false
        timer =
            object : CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Remaining time is rounded up to whole seconds: 59,400 ms gives 60 ("1:00")
                    // and 1,200 ms gives 2 ("0:02"). Formatting uses Locale.US so the digits are
                    // Latin before Fa.digits converts them for display.
                    val seconds = (millisUntilFinished + 999L) / 1000L
                    resend?.text =
                        "ارسال دوباره تا " +
                            Fa.digits(
                                String.format(
                                    Locale.US,
                                    "%d:%02d",
                                    seconds / 60,
                                    seconds % 60,
                                ),
                            )
                    resend?.setTextColor(Palette.faint)
                }

                // Only when the countdown ends does the label become clickable again.
                override fun onFinish() {
                    resend?.isEnabled = true
                    resend?.text = "ارسال دوباره‌ی کد"
                    resend?.setTextColor(Palette.primary)
                }
            }
                .start()
    }

    private fun resendCode() {
        val resendLabel = resend ?: return
        // The disabled check blocks taps during the countdown and while a resend request is in
        // flight.
        if (!resendLabel.isEnabled) return
        resendLabel.isEnabled = false
        // This reuses the saved `phone`, not the field, since the phone field no longer exists on
        // this step.
        Async.run(this, { Api.client.requestOtp(phone) }) { result ->
            result
                .onSuccess {
                    // startTimer disables the label again and restarts the 60-second wait.
                    startTimer()
                }
                .onFailure {
                    // On failure the label is re-enabled at once, so the user can retry without
                    // waiting.
                    resend?.isEnabled = true
                    showError(Async.message(it))
                }
        }
    }

    private fun renderName() {
        title.text = "نام شما"
        subtitle.text =
            "سایت‌هایی که با فینگت واردشان می‌شوید، شما را با همین نام می‌شناسند."
        subtitle.visibility = View.VISIBLE

        content.addView(
            label("نام و نام خانوادگی", 12f, Palette.muted, W.MEDIUM),
            lp().margins(bottom = dp(8)),
        )
        val field =
            field("مثلاً سارا محمدی").apply {
                imeOptions = EditorInfo.IME_ACTION_DONE
                filters = arrayOf(InputFilter.LengthFilter(60))
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        this@AuthActivity.submit()
                        true
                    } else {
                        false
                    }
                }
                addTextChangedListener(
                    simpleWatcher {
                        showError(null)
                        // At least two non-space characters are required; the submitted name is
                        // trimmed the same way.
                        primary.isEnabled = text.toString().trim().length >= 2
                    },
                )
            }
        nameField = field
        content.addView(field, lp())

        primary.setLabel("ساخت حساب")
        primary.isEnabled = false
        focus(field)
    }

    private fun renderConfirm() {
        // With no pending confirmation the step cannot render, so the flow falls back to the phone
        // step.
        val pending = confirm ?: return show(Step.PHONE)
        title.text = "حساب شما جای دیگری باز است"
        subtitle.text =
            "شماره‌ی ${Fa.phone(phone)} همین حالا روی دستگاه دیگری وارد شده. هر شماره هم‌زمان فقط روی یک دستگاه کار می‌کند."
        subtitle.visibility = View.VISIBLE

        content.addView(
            column().apply {
                background = rounded(dpf(16f), Palette.surface2)
                setPadding(dp(18), dp(16), dp(18), dp(16))
                addView(label("دستگاه فعلی", 12f, Palette.muted, W.MEDIUM))
                addView(
                    label(pending.device, 15f, Palette.text, W.BOLD),
                    lp().margins(top = dp(4)),
                )
                // A zero or negative lastSeenAt is treated as unknown, and the activity line is
                // left out.
                if (pending.lastSeenAt > 0L) {
                    addView(
                        label(
                            "آخرین فعالیت: ${Fa.ago(pending.lastSeenAt)}",
                            12f,
                            Palette.muted,
                            W.MEDIUM,
                        ),
                        lp().margins(top = dp(4)),
                    )
                }
            },
            lp(),
        )

        content.addView(
            label(
                "با ادامه، نشست آن دستگاه همین الان غیرفعال می‌شود و حساب از روی آن خارج می‌شود؛ بعد از این فقط در این گوشی وارد هستید.",
                14f,
                Palette.muted,
                lineSpacing = 1.75f,
            ),
            lp().margins(top = dp(16)),
        )

        primary.setLabel("غیرفعال کردن نشست قبلی و ادامه")
        primary.isEnabled = true
        // Cancel drops back to PHONE; `confirm` keeps its old value until the next afterVerify or
        // a 409.
        content.addView(
            button("انصراف", FButton.Kind.GHOST) { show(Step.PHONE) },
            lp().margins(top = dp(12)),
        )
    }

    // ─── عملیات ────────────────────────────────────────────────────

    private fun submit() {
        // This guard covers the button, the keyboard actions and OTP auto-submit, and it prevents
        // a second request while one is loading.
        if (primary.loading || !primary.isEnabled) {
            return
        }
        when (step) {
            Step.PHONE -> {
                val nextPhone = normalizedPhone()
                // In add mode a number already stored on this device is rejected before any
                // request is sent.
                if (adding && Store.hasAccount(this, nextPhone)) {
                    showError("این شماره همین حالا در فینگت این گوشی هست.")
                    return
                }
                primary.setLoading(true)
                Async.run(this, { Api.client.requestOtp(nextPhone) }) { result ->
                    primary.setLoading(false)
                    result
                        .onSuccess {
                            phone = nextPhone
                            // requestOtp's result is the code length, which sets how many boxes
                            // renderCode draws.
                            codeLength = it
                            show(Step.CODE)
                        }
                        .onFailure { showError(Async.message(it)) }
                }
            }

            Step.CODE -> {
                val entered = otp?.code.orEmpty()
                if (entered.length != codeLength) return
                primary.setLoading(true)
                // For a returning user, verify runs in the same async block right after checkOtp,
                // so a single round trip ends in sign-in or a confirmation request.
                Async.run(this, {
                    isNew = Api.client.checkOtp(phone, entered)
                    // Null marks a new user; the success branch then reads isNew rather than the
                    // result.
                    if (!isNew) finishSignIn(entered, null) else null
                }) { result ->
                    result
                        .onSuccess {
                            // The code is kept because the NAME step sends it again together with
                            // the name.
                            code = entered
                            if (isNew) {
                                primary.setLoading(false)
                                hideKeyboard()
                                show(Step.NAME)
                            } else {
                                // The non-null assertion holds because the result is null only
                                // when isNew is true.
                                afterVerify(it!!)
                            }
                        }
                        .onFailure {
                            primary.setLoading(false)
                            // A failed check empties the boxes and marks them as errored; a new
                            // entry can trigger onComplete again.
                            otp?.clear()
                            otp?.setError(true)
                            showError(Async.message(it))
                        }
                }
            }

            Step.NAME -> {
                val name = nameField?.text?.toString()?.trim().orEmpty()
                primary.setLoading(true)
                // The saved code and the trimmed name are sent together; a ConfirmRequired result
                // still goes through afterVerify.
                Async.run(this, { finishSignIn(code, name) }) { result ->
                    result
                        .onSuccess { afterVerify(it) }
                        .onFailure {
                            primary.setLoading(false)
                            showError(Async.message(it))
                        }
                }
            }

            Step.CONFIRM -> {
                val pending = confirm ?: return
                // Without a ticket, the tap does nothing and the loading state is never started.
                val ticket = pending.ticket ?: return
                primary.setLoading(true)
                Async.run(this, {
                    val (token, profile) = Api.client.takeover(ticket)
                    Store.saveSession(this, token, profile)
                }) { result ->
                    result
                        .onSuccess { openMain() }
                        .onFailure { failure ->
                            primary.setLoading(false)
                            // با خطای ۴۰۹، تأیید از مرحلهٔ شماره از نو شروع می‌شود.
                            if ((failure as? ApiError)?.status == 409) {
                                confirm = null
                                show(Step.PHONE, animate = false)
                            }
                            showError(Async.message(failure))
                        }
                }
            }
        }
    }

    /**
     * Loading is cleared only on the CONFIRM path; the other path leaves the screen through
     * openMain.
     */
    private fun afterVerify(outcome: VerifyResult) {
        if (outcome is VerifyResult.ConfirmRequired) {
            confirm = outcome
            primary.setLoading(false)
            hideKeyboard()
            show(Step.CONFIRM)
        } else {
            openMain()
        }
    }

    /** کد و (برای حساب تازه) نام را تأیید می‌کند و در صورت ورود موفق،
     *  نشست را ذخیره می‌کند. */
    private fun finishSignIn(otpCode: String, name: String?): VerifyResult =
        Api.client.verify(phone, otpCode, name).also {
            if (it is VerifyResult.SignedIn) Store.saveSession(this, it.token, it.profile)
        }

    private fun openMain() {
        // در حالت افزودن شماره، شمارهٔ تازه به صفحهٔ صدازننده برگردانده می‌شود.
        if (adding) {
            // Callers read the new number from EXTRA_PHONE in the result; no realtime service or
            // main screen is started here.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PHONE, phone))
            finish()
            return
        }
        // The realtime service starts only after a session has been saved or an existing one was
        // found in onCreate.
        RealtimeService.start(this)
        // NEW_TASK with CLEAR_TASK replaces the whole back stack, so Back from the main screen
        // cannot return here.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun focus(view: View) {
        view.requestFocus()
        // Showing the keyboard is delayed 250 ms so the view has focus and is attached when the
        // request runs.
        view.postDelayed(
            {
                getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(
                        view,
                        InputMethodManager.SHOW_IMPLICIT,
                    )
            },
            250,
        )
    }

    private fun hideKeyboard() {
        // With nothing focused there is no window token, so nothing is hidden.
        currentFocus?.let {
            getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(
                    it.windowToken,
                    0,
                )
        }
    }

    /**
     * Only afterTextChanged is forwarded, once per edit, after the text has been updated.
     */
    private fun simpleWatcher(after: () -> Unit) =
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, afterCount: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                after()
            }
        }

    companion object {
        /**
         * Length of the resend countdown in seconds; startTimer multiplies it into milliseconds.
         */
        private const val RESEND_SECONDS = 60

        private const val EXTRA_ADD = "add_account"
        /**
         * Public so callers of addIntent can read the returned phone from the result intent.
         */
        const val EXTRA_PHONE = "phone"

        /** همین صفحه با فلگ افزودن حساب؛ با ورود موفق، شماره را به‌عنوان
         *  نتیجه برمی‌گرداند. */
        fun addIntent(context: Context): Intent =
            Intent(context, AuthActivity::class.java).putExtra(EXTRA_ADD, true)
    }
}
