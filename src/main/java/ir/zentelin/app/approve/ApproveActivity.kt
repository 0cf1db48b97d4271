/*
 * Shows one incoming sign-in request and sends the user's approve or reject answer for it. An
 * intent becomes a request code and channel, from extras or from a parsed link. A starting account
 * is chosen, fetchRequest loads the request, and showRequest builds the screen. renderAccount
 * fills the per-account parts and runs again when another account is picked. Approving goes
 * through confirmIdentity (fingerprint, else pattern) before answer, while rejecting calls answer
 * directly. The shared fields request, selected, switching and answered keep an answer from being
 * sent twice or during an account switch, and one Runnable drives the once-a-second expiry
 * countdown.
 */
package ir.zentelin.app.approve

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.BuildConfig
import ir.zentelin.app.R
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Channel
import ir.zentelin.app.data.Claim
import ir.zentelin.app.data.LoginRequest
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.lock.Biometric
import ir.zentelin.app.lock.PatternSheet
import ir.zentelin.app.service.Notifier
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa
import java.util.Locale
import kotlin.math.max

/**
 * Shows a login request for a site, opened from a notification or a scanned link, and lets the user
 * approve it (after a fingerprint or the pattern) or reject it.
 *
 * For a scanned request with several accounts on the phone, the user can pick the account; picking another
 * one fetches the same request again as that account.
 */
class ApproveActivity : Activity() {

    /**
     * The single content view: showLoading, showMessage and showRequest each clear it and rebuild
     * the whole screen inside it.
     */
    private lateinit var root: LinearLayout
    /**
     * Main-looper handler that carries the countdown ticks; onDestroy clears everything still
     * posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when no choice of account is offered; renderAccount then skips the account list and
     * leaves the account name out of the approve button's label.
     */
    private var accountsBox: LinearLayout? = null
    private var claimsBox: LinearLayout? = null
    private var claimsLabel: TextView? = null
    /**
     * These views are created by showRequest and replaced each time it runs, so callers reach them
     * only through safe calls.
     */
    private var approveButton: FButton? = null
    private var rejectButton: FButton? = null
    private var countdown: TextView? = null

    /**
     * The request code taken from the intent; fetchRequest and the account rows do nothing while
     * it is null.
     */
    private var linkCode: String? = null
    /**
     * Overwritten by load before any fetch; every fetch and the account-switch refetch send this
     * value.
     */
    private var channel = Channel.QR
    /**
     * Read from EXTRA_PHONE and used only to pick the one account for Channel.PHONE requests.
     */
    private var phoneAccount: String? = null
    /**
     * Set only by showRequest and by a successful account switch; tick and answer do nothing while
     * it is null.
     */
    private var request: LoginRequest? = null

    /** Phone of the account the request is currently shown and answered as. */
    private var selected: String? = null
    /**
     * True from an account-row tap until that refetch returns; answer, confirmIdentity and further
     * row taps return early while it is set.
     */
    private var switching = false

    /** Guards against answering twice. */
    private var answered = false

    /** Cancels the fingerprint prompt while it is showing. */
    private var fingerCancel: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.applyTo(this)
        root = column().also { it.setBackgroundColor(Palette.bg) }
        setContentView(root)
        // load serves both first launch and onNewIntent, so all per-request state is set there.
        load(intent)
    }

    /**
     * A request delivered while this screen is already open arrives here rather than in [onCreate].
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new request, not the one the
        // screen was first opened with.
        setIntent(intent)
        // Cleared so the new request can be answered; otherwise answer and confirmIdentity would
        // still return early from the previous answer.
        answered = false
        load(intent)
    }

    /** Leaving the foreground ends a fingerprint prompt that is still showing. */
    override fun onStop() {
        super.onStop()
        // Nulled after cancelling so a stale signal is not cancelled again on a later stop.
        fingerCancel?.cancel()
        fingerCancel = null
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including a posted countdown
        // tick, so none runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /* ── Loading ──────────────────────────────────────────────────────── */

    private fun load(intent: Intent) {
        // The request comes either as extras (notification) or as a link (scanned or tapped).
        val pair = intent.getStringExtra(EXTRA_ID)?.let {
            // A missing channel extra falls back to QR; a present one must be an exact Channel
            // name for valueOf.
            it to Channel.valueOf(intent.getStringExtra(EXTRA_CHANNEL) ?: Channel.QR.name)
        } ?: intent.data?.let { parse(it) }

        // This check comes after reading the intent but before validating it, so a signed-out user
        // gets the sign-in message even for a link that is not a request.
        if (!Store.signedIn(this)) {
            return showMessage(
                R.drawable.ic_user,
                Palette.primary,
                Palette.soft,
                "اول وارد فینگت شوید",
                "برای تأیید ورود به سایت‌ها، ابتدا در فینگت ثبت‌نام کنید.",
            )
        }

        // A null pair means neither the extras nor parse produced a code, for example a link on
        // another host.
        val (code, channel) = pair ?: return showMessage(
            R.drawable.ic_close,
            Palette.danger,
            Palette.dangerSoft,
            "درخواست معتبر نیست",
            "این لینک یا QR مربوط به ورود با فینگت نیست.",
        )

        // Stored before any fetch because fetchRequest and the account-row refetch read linkCode
        // and channel from the fields, not from parameters.
        this.linkCode = code
        this.channel = channel
        this.phoneAccount = intent.getStringExtra(EXTRA_PHONE)

        // This call comes before the account checks, so it runs even when the request then cannot
        // be opened.
        Notifier.cancelLoginRequest(this, code)

        // A request sent to a phone number belongs to that number's account only.
        if (channel == Channel.PHONE) {
            val account = Store.account(this, phoneAccount) ?: return showMessage(
                R.drawable.ic_close,
                Palette.danger,
                Palette.dangerSoft,
                "درخواست باز نشد",
                "این درخواست ورود برای شماره‌ای است که در این گوشی وارد نشده است.",
            )
            selected = account.phone
            // fetchRequest also skips its second fetch for PHONE requests, so this account stays
            // the one shown and answered.
            return fetchRequest(account)
        }

        // Other requests are first fetched as the default account, or the first one.
        val probe = Store.account(this, Store.defaultPhone(this)) ?: Store.accounts(this).firstOrNull()
            ?: return showMessage(
                R.drawable.ic_user,
                Palette.primary,
                Palette.soft,
                "اول وارد فینگت شوید",
                "برای تأیید ورود به سایت‌ها، ابتدا در فینگت ثبت‌نام کنید.",
            )
        // Provisional: showRequest sets selected again to whichever account the shown response was
        // actually fetched as.
        selected = probe.phone
        fetchRequest(probe)
    }

    /**
     * Fetch the request as [account].
     *
     * For requests not sent to a phone number, when [defaultAccount] names another of the phone's accounts,
     * the same request is fetched again as that one; if that second fetch fails, the first response is shown.
     */
    private fun fetchRequest(account: Account) {
        // Without a code nothing happens at all, not even the loading screen.
        val code = linkCode ?: return
        showLoading()
        Async.run(this, { Api.client.loginRequest(account, code, channel) }) { result ->
            result.onSuccess { request ->
                if (channel == Channel.PHONE) return@onSuccess showRequest(request, account.phone)
                // knownAccounts here comes from the first response, fetched as the probe account;
                // for example, probe A, response listing B with the latest login to this domain
                // gives other = B.
                val other = Store.account(this, defaultAccount(request))
                // No second fetch when the preferred phone matches no stored account or is already
                // the fetched one.
                if (other == null || other.phone == account.phone) {
                    return@onSuccess showRequest(request, account.phone)
                }
                // Refetch as the preferred account; its failure falls back to the first response,
                // so this path never ends in an error message.
                Async.run(this, { Api.client.loginRequest(other, code, channel) }) {
                    it.onSuccess { refetched -> showRequest(refetched, other.phone) }
                    it.onFailure { _ -> showRequest(request, account.phone) }
                }
            }
            // Only a failure of the first fetch ends the flow with a message, built from
            // Async.message.
            result.exceptionOrNull()?.let {
                showMessage(R.drawable.ic_close, Palette.danger, Palette.dangerSoft, "درخواست باز نشد", Async.message(it))
            }
        }
    }

    /* ── Frame ────────────────────────────────────────────────────────── */

    private fun topBar(): View = row().apply {
        setPadding(dp(8), 0, dp(8), 0)
        // Closing finishes the activity without answering the request.
        addView(iconButton(R.drawable.ic_close, "بستن") { finish() })
        addView(space(weight = 1f))
    }

    private fun showLoading() {
        // Replaces whatever screen was shown; the rows and buttons of a previous request are
        // dropped with it.
        root.removeAllViews()
        // An earlier request's countdown stops with its screen.
        handler.removeCallbacks(tickRunnable)
        root.addView(topBar(), lp(height = dp(60)))
        val mid = column(Gravity.CENTER)
        mid.addView(
            ProgressBar(this).apply { indeterminateTintList = ColorStateList.valueOf(Palette.primary) },
            lp(width = dp(36), height = dp(36)),
        )
        mid.addView(
            label("در حال دریافت درخواست…", 13f, Palette.muted, gravity = Gravity.CENTER),
            lp().margins(top = dp(16)),
        )
        root.addView(mid, lp(height = 0, weight = 1f))
    }

    /** Something readable in place of an answer — used for every way this flow ends. */
    private fun showMessage(
        iconRes: Int,
        tint: Int,
        circle: Int,
        title: String,
        body: String,
        done: Boolean = false,
    ) {
        // Stops the countdown first so a pending tick cannot later paint the expiry message over
        // this one.
        handler.removeCallbacks(tickRunnable)
        root.removeAllViews()
        root.addView(topBar(), lp(height = dp(56)))

        val mid = column(Gravity.CENTER_HORIZONTAL)
        mid.setPadding(dp(32), 0, dp(32), 0)
        val badge = FrameLayout(this).apply {
            background = oval(circle)
            addView(icon(iconRes, tint, 36), frame(dp(36), dp(36), Gravity.CENTER))
        }
        mid.addView(badge, lp(width = dp(88), height = dp(88)))
        mid.addView(label(title, 19f, Palette.text, W.BOLD, Gravity.CENTER), lp().margins(top = dp(22)))
        mid.addView(
            label(body, 14f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f),
            lp().margins(top = dp(8)),
        )
        val center = column(Gravity.CENTER)
        center.addView(mid, lp())
        root.addView(center, lp(height = 0, weight = 1f))

        val actions = column()
        actions.setPadding(dp(20), dp(10), dp(20), dp(18))
        // A finished flow gets a primary finish-style button; other messages get a soft close
        // button, and both only finish the activity.
        actions.addView(
            button(if (done) "تمام" else "بستن", if (done) FButton.Kind.PRIMARY else FButton.Kind.SOFT) { finish() },
            lp(),
        )
        root.addView(actions, lp())

        // Only finished flows animate: the badge starts at 60% scale and transparent, then springs
        // to full size over 260 ms with an overshoot.
        if (done) {
            badge.apply {
                scaleX = 0.6f; scaleY = 0.6f; alpha = 0f
                animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260).setInterpolator(OvershootInterpolator(2f)).start()
            }
        }
    }

    /* ── The request ──────────────────────────────────────────────────── */

    private val tick: () -> Unit = {
        val request = request
        if (request != null && !answered) {
            // Integer division gives whole seconds left, truncated: an expiresAt 90 500 ms after
            // now gives 90, and anything under 1 000 ms gives 0.
            val secondsLeft = (request.expiresAt - System.currentTimeMillis()) / 1000
            // At zero or below the expiry message replaces the request; nothing is posted again,
            // so ticking ends here.
            if (secondsLeft <= 0) {
                showMessage(
                    R.drawable.ic_clock,
                    Palette.warning,
                    Palette.surface2,
                    "مهلت تمام شد",
                    "این درخواست ورود منقضی شد. در سایت دوباره «ورود با فینگت» را بزنید.",
                )
            } else {
                // Locale.US fixes the digit form before Fa.digits runs; 125 seconds formats as
                // "2:05" and 9 seconds as "0:09".
                val remaining = String.format(Locale.US, "%d:%02d", secondsLeft / 60, secondsLeft % 60)
                countdown?.text = "اعتبار درخواست: ${Fa.digits(remaining)}"
                // This is the only place the tick reposts itself, so ticking also stops once the
                // request is answered or no request is set.
                handler.postDelayed(tickRunnable, 1_000)
            }
            Unit
        }
    }

    /** One instance, so the posted countdown can be removed again. */
    private val tickRunnable = Runnable { tick() }

    /**
     * Show [request], fetched as the account at [asAccount]. `request.knownAccounts` is relative to the
     * account it was fetched with, so the request and the selected account are set together here.
     */
    private fun showRequest(request: LoginRequest, asAccount: String) {
        // request, selected and switching are set together because knownAccounts and firstTimeFor
        // are relative to the account fetched with; a fresh request also ends any switch.
        this.request = request
        selected = asAccount
        switching = false
        // The whole screen is rebuilt, so calling this again for a refetched request replaces
        // every view field.
        root.removeAllViews()
        root.addView(topBar(), lp(height = dp(56)))

        val body = column(Gravity.CENTER_HORIZONTAL)
        body.setPadding(dp(20), dp(4), dp(20), dp(16))

        // Who is asking. The shield marks a domain the request reports as verified.
        body.addView(siteIcon(request.iconUrl, 68))
        body.addView(label(request.siteName, 21f, Palette.text, W.BLACK, Gravity.CENTER), lp().margins(top = dp(16)))
        val domain = row(Gravity.CENTER)
        // The shield and the green domain colour both follow request.verified; an unverified
        // domain is shown muted without the shield.
        if (request.verified) domain.addView(icon(R.drawable.ic_shield, Palette.success, 15))
        domain.addView(
            label(
                request.domain, 13f,
                if (request.verified) Palette.success else Palette.muted,
                W.MEDIUM, lineSpacing = 1.2f,
            ).apply { textDirection = View.TEXT_DIRECTION_LTR },
            lp(width = ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = dp(5)),
        )
        body.addView(domain, lp(width = ViewGroup.LayoutParams.WRAP_CONTENT).margins(top = dp(8)))

        body.addView(label("می‌خواهد با حساب فینگت شما وارد شود", 14f, Palette.muted, gravity = Gravity.CENTER), lp().margins(top = dp(14)))

        // The warning is framed by two danger-coloured hairlines and appears only when the request
        // reports a different network.
        if (request.differentNetwork) {
            // The login page is open on another network than this phone.
            body.addView(hairline().also { it.setBackgroundColor(Palette.danger) }, lp(height = max(1, dp(0.75f))).margins(top = dp(20)))
            val warning = row(Gravity.TOP)
            warning.setPadding(0, dp(12), 0, dp(12))
            warning.addView(icon(R.drawable.ic_info, Palette.danger, 20))
            warning.addView(
                label(
                    "صفحه‌ی ورود روی شبکه‌ی دیگری باز است، نه روی همین گوشی. اگر خودتان «ورود با فینگت» را نزده‌اید "
                        + "و کسی لینک ورود را برایتان فرستاده، تأیید نکنید؛ با تأیید، او وارد حساب شما می‌شود.",
                    13f, Palette.danger, lineSpacing = 1.5f,
                ),
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(10)),
            )
            body.addView(warning, lp())
            body.addView(hairline().also { it.setBackgroundColor(Palette.danger) }, lp(height = max(1, dp(0.75f))))
        }

        /** One labelled row of the origin card, below a hairline when it is not the first. */
        fun LinearLayout.requestLine(iconRes: Int, title: String, value: String, ltr: Boolean = false) {
            // A separator goes before every row but the first, so the three origin rows get two
            // hairlines.
            if (childCount > 0) addView(
                hairline(),
                lp(height = max(1, dp(0.75f))).margins(start = dp(52), end = dp(16)),
            )
            addView(
                row().apply {
                    setPadding(dp(16), dp(13), dp(16), dp(13))
                    addView(icon(iconRes, Palette.muted, 20))
                    addView(label(title, 13f, Palette.muted), lp(width = ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = dp(14)))
                    // LTR keeps addresses readable; the value sits at the row's end.
                    addView(
                        label(value, 13f, Palette.text, W.MEDIUM).apply { if (ltr) textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_VIEW_END; maxLines = 1 },
                        lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(12)),
                    )
                },
                lp(),
            )
        }

        // Where the request comes from.
        val origin = card(0)
        // For APP requests the device reads as this phone plus the browser; other channels show
        // browser and operating system.
        val device = if (request.channel == Channel.APP) "همین گوشی · " + request.browser
        else request.browser + " · " + request.os
        origin.requestLine(
            if (request.channel == Channel.APP) R.drawable.ic_phone else R.drawable.ic_monitor,
            "دستگاه",
            device,
        )
        origin.requestLine(R.drawable.ic_pin, "محل", request.city)
        // Only the IP row is forced left-to-right.
        origin.requestLine(R.drawable.ic_globe, "نشانی IP", request.ip, ltr = true)
        body.addView(origin, lp().margins(top = dp(24)))

        // Which account: only offered for requests not tied to a phone number.
        if (Store.accounts(this).size > 1 && channel != Channel.PHONE) {
            // The picker is offered only with more than one stored account and never for PHONE
            // requests, which belong to one number.
            body.addView(sectionLabel("ورود با کدام حساب؟"), lp().margins(top = dp(22), bottom = dp(10)))
            accountsBox = card(0)
            body.addView(accountsBox, lp())
        } else {
            // Reset explicitly because showRequest can run again for another request, and
            // renderAccount must not refill the previous screen's box.
            accountsBox = null
        }

        // Exactly what the site will be given.
        claimsLabel = sectionLabel("")
        // Left empty here; renderAccount sets its text according to whether the details go to the
        // site for the first time.
        body.addView(claimsLabel, lp().margins(top = dp(22), bottom = dp(10)))
        claimsBox = card(0)
        body.addView(claimsBox, lp())

        body.addView(
            label(
                "اگر خودتان این درخواست را نداده‌اید، آن را رد کنید. فینگت هیچ‌وقت رمز یا کد از شما نمی‌خواهد.",
                12f, Palette.muted, lineSpacing = 1.7f,
            ),
            lp().margins(top = dp(16)),
        )

        // Zero height with weight 1 gives the scroll area the leftover height, keeping countdown
        // and buttons fixed at the bottom.
        root.addView(scrollWithHint(ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(body) }), lp(height = 0, weight = 1f))

        // Countdown, approve and reject at the foot of the screen.
        val actions = column()
        actions.setPadding(dp(20), dp(10), dp(20), dp(18))
        // Created before tick runs at the end of this method, which writes the remaining time into
        // it.
        countdown = label("", 12f, Palette.muted, W.MEDIUM, gravity = Gravity.CENTER)
        actions.addView(countdown, lp().margins(bottom = dp(10)))
        // Approve goes through the identity check first; reject below calls answer directly.
        approveButton = button("تأیید و ورود") { confirmIdentity() }
        actions.addView(approveButton, lp())
        rejectButton = button("رد درخواست", FButton.Kind.GHOST) { answer(approve = false) }.apply {
            text.setTextColor(Palette.danger)
        }
        actions.addView(rejectButton, lp().margins(top = dp(4)))
        root.addView(actions, lp())

        // renderAccount fills the account list, claims and button label, then tick paints the
        // countdown at once and schedules the next one.
        renderAccount(request)
        tick()
    }

    /**
     * Among the phone's accounts the site already knows, the one that signed in to this domain most
     * recently; otherwise the default phone.
     */
    private fun defaultAccount(request: LoginRequest): String? {
        // Keeps the stored accounts the site reports as known, in the order Store.accounts returns
        // them.
        val known = Store.accounts(this).filter { it.phone in request.knownAccounts }
        // Each known account is scored by its latest login time to this domain, 0 when it has
        // none; maxByOrNull keeps the first of equal scores, so with no logins at all the first
        // known account wins.
        val used = known.maxByOrNull { account ->
            Store.logins(this, account.phone).filter { it.domain == request.domain }.maxOfOrNull { it.at } ?: 0L
        }
        // When the site knows none of the stored accounts, the default phone is used.
        return used?.phone ?: Store.defaultPhone(this)
    }

    /** Paint the account list and the consent boxes for whoever is [selected]. */
    private fun renderAccount(request: LoginRequest) {
        val accounts = Store.accounts(this)
        // Falls back to the first stored account when selected is missing, and returns without
        // painting when there are none.
        val account = Store.account(this, selected) ?: accounts.firstOrNull() ?: return
        // Written back so answer, which looks up selected, answers as the account shown here.
        selected = account.phone

        accountsBox?.let { box ->
            box.removeAllViews()
            // Every stored account gets a row, with hairlines between rows.
            accounts.forEachIndexed { i, acc ->
                if (i > 0) box.addView(hairline(), lp(height = max(1, dp(0.75f))).margins(start = dp(66), end = dp(16)))
                box.addView(accountRow(request, acc, checked = acc.phone == account.phone), lp())
            }
        }

        // The label says whether these details reach the site for the first time.
        val firstTime = request.firstTimeFor(account.phone)
        claimsLabel?.text = if (firstTime) "با تأیید، این اطلاعات برای اولین بار به سایت داده می‌شود"
        else "اطلاعاتی که سایت دریافت می‌کند"
        claimsBox?.let { box ->
            box.removeAllViews()
            // One row per claim, in the order the request lists them.
            request.claims.forEachIndexed { i, claim ->
                if (i > 0) box.addView(hairline(), lp(height = max(1, dp(0.75f))).margins(start = dp(16), end = dp(16)))
                box.addView(
                    row().apply {
                        setPadding(dp(16), dp(13), dp(16), dp(13))
                        addView(icon(R.drawable.ic_check, Palette.primary, 18))
                        addView(label(claim.title, 13f, Palette.muted), lp(width = ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = dp(12)))
                        // A phone number is shown left-to-right.
                        addView(
                            label(
                                when (claim) {
                                    // The when covers both Claim values, NAME and PHONE, each
                                    // taken from the selected account.
                                    Claim.NAME -> account.name
                                    Claim.PHONE -> Fa.phone(account.phone)
                                },
                                13f, Palette.text, W.MEDIUM,
                            ).apply {
                                if (claim == Claim.PHONE) textDirection = View.TEXT_DIRECTION_LTR
                                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                                maxLines = 1
                            },
                            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(12)),
                        )
                    },
                    lp(),
                )
            }
        }

        // The button names the account only when there is a choice of accounts.
        approveButton?.setLabel(if (accountsBox != null) "تأیید و ورود با ${firstName(account)}" else "تأیید و ورود")
    }

    /**
     * Text before the first space of the trimmed name, for example "  A  B " gives "A"; a blank
     * name falls back to the formatted phone.
     */
    private fun firstName(account: Account): String =
        account.name.trim().substringBefore(' ').ifBlank { Fa.phone(account.phone) }

    private fun accountRow(request: LoginRequest, account: Account, checked: Boolean): View =
        row().apply {
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = pressable(null, dpf(20f))
            isClickable = true
            // Spoken description carries name, phone and, for the checked row, a selected marker.
            contentDescription = "${account.name}، ${Fa.phone(account.phone)}" + if (checked) "، انتخاب‌شده" else ""
            setOnClickListener {
                // Taps are ignored after an answer, during another switch, and on the account
                // already selected.
                if (answered || switching || selected == account.phone) return@setOnClickListener
                // Kept so a failed refetch can restore the previous selection.
                val previous = selected
                val code = linkCode ?: return@setOnClickListener
                switching = true
                selected = account.phone
                // Repaints at once with the new account checked, but with the old request's claims
                // label and known marks until the refetch returns.
                renderAccount(request)
                // Both buttons are disabled during the refetch; answer and confirmIdentity also
                // return early because switching is set.
                setActionsEnabled(false)
                Async.run(this@ApproveActivity, { Api.client.loginRequest(account, code, channel) }) {
                    switching = false
                    // switching and the buttons are restored whether the refetch succeeds or
                    // fails.
                    setActionsEnabled(true)
                    // The fetched request replaces the shown one, so knownAccounts and
                    // firstTimeFor now match this account.
                    it.onSuccess { fetched -> this@ApproveActivity.request = fetched; selected = account.phone; renderAccount(fetched) }
                    // On failure the old selection and request are repainted and the error is
                    // shown in a snackbar.
                    it.onFailure { e -> selected = previous; this@ApproveActivity.request?.let { shown -> renderAccount(shown) }; Snack.show(this@ApproveActivity, Async.message(e), error = true) }
                }
            }
            addView(AvatarView(this@ApproveActivity).apply { set(account.name, Store.avatar(this@ApproveActivity, account.phone)) }, lp(width = dp(38), height = dp(38)))
            addView(
                column().apply {
                    addView(label(account.name.ifBlank { "بی‌نام" }, 14f, Palette.text, if (checked) W.BOLD else W.MEDIUM, lineSpacing = 1.2f).apply { maxLines = 1 }, lp())
                    addView(
                        row().apply {
                            addView(
                                label(Fa.phone(account.phone), 12f, Palette.muted, lineSpacing = 1.2f).apply { textDirection = View.TEXT_DIRECTION_LTR },
                                lp(width = ViewGroup.LayoutParams.WRAP_CONTENT),
                            )
                            // The known marker uses the shown request's knownAccounts, which is
                            // relative to the account that request was fetched as.
                            if (account.phone in request.knownAccounts) addView(label("  ·  قبلاً با این وارد شده‌اید", 12f, Palette.faint, lineSpacing = 1.2f), lp(width = ViewGroup.LayoutParams.WRAP_CONTENT))
                        },
                        lp().margins(top = dp(4)),
                    )
                },
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(12), end = dp(10)),
            )
            addView(radio(checked), lp(width = dp(22), height = dp(22)))
        }

    private fun setActionsEnabled(enabled: Boolean) {
        approveButton?.isEnabled = enabled
        rejectButton?.isEnabled = enabled
    }

    /**
     * A checked radio is a filled primary oval with a check mark; an unchecked one is a
     * transparent ring.
     */
    private fun radio(checked: Boolean): View =
        FrameLayout(this).apply {
            background = if (checked) oval(Palette.primary)
            else GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(dp(1.5f), Palette.lineStrong) }
            if (checked) addView(icon(R.drawable.ic_check, Palette.onPrimary, 14), frame(dp(14), dp(14), Gravity.CENTER))
        }

    /* ── Confirming the user ──────────────────────────────────────────── */

    /**
     * Asks for the fingerprint before approving, or for the pattern when no biometric key is available.
     */
    private fun confirmIdentity() {
        // No identity check starts after an answer or during an account switch.
        if (answered || switching) return
        // A cipher is asked for only when biometrics are usable; a null from either step sends the
        // user to the pattern.
        val key = if (AppLock.biometricUsable(this)) AppLock.unlockCipher(this) else null
        if (key == null) return showPattern()
        // An empty site name is used when no request is set.
        val site = request?.siteName.orEmpty()
        // The returned signal is kept so onStop can cancel a prompt still showing.
        fingerCancel = Biometric.authenticate(
            this,
            key,
            "ورود به " + site,
            "برای تأیید، انگشت خود را روی حسگر بگذارید",
            "استفاده از الگو",
            Biometric.Callbacks(
                {
                    // A finger that was not recognised: ask to try again.
                    Snack.show(this, "انگشت خود را روی حسگر بگذارید")
                },
                { message -> Snack.show(this, message, error = true) },
                { cipher ->
                    fingerCancel = null
                    // The returned cipher must prove the unlock key; otherwise fall back to the pattern.
                    if (AppLock.proves(cipher)) {
                        // Approval follows only when the returned cipher passes AppLock.proves.
                        answer(approve = true)
                    } else {
                        showPattern()
                    }
                },
                { message ->
                    fingerCancel = null
                    // A message is shown as an error snackbar; only the message-less case moves on
                    // to the pattern.
                    if (message != null) Snack.show(this, message, error = true)
                    // Without a message, the pattern is offered instead.
                    if (message == null) showPattern()
                },
            ),
        )
    }

    /** Confirms with the app's pattern, then approves. */
    private fun showPattern() {
        // A completed pattern approves, the same as a proven fingerprint.
        PatternSheet.show(this, "تأیید ورود با الگو") { answer(approve = true) }
    }

    /* ── Answering ────────────────────────────────────────────────────── */

    private fun answer(approve: Boolean) {
        // Runs only with a request set, no earlier answer, no switch in progress, and a selected
        // account still stored.
        val request = request ?: return
        if (answered || switching) return
        // Answer as the account the request is currently shown as.
        val account = Store.account(this, selected) ?: return
        // Set before the network call so repeated taps are ignored while the answer is in flight.
        answered = true
        // The countdown stops while answering, so it cannot paint the expiry message over the
        // result.
        handler.removeCallbacks(tickRunnable)
        // The pressed button shows loading and the other one is disabled.
        val button = if (approve) approveButton else rejectButton
        button?.setLoading(true)
        val other = if (approve) rejectButton else approveButton
        other?.isEnabled = false

        // Read before the call; the success text names the account only when there are several.
        val multi = Store.accounts(this).size > 1
        Async.run(this, { Api.client.answer(account, request, approve) }) { result ->
            result.onSuccess {
                // The account is recorded as last used only after the server accepted the answer.
                Store.setLastUsed(this, account.phone)
                if (approve) {
                    val who = if (multi) "با حساب ${account.name} (${Fa.phone(account.phone)}). " else ""
                    showMessage(
                        R.drawable.ic_check, Palette.success, Palette.successSoft, "وارد ${request.siteName} شدید",
                        who + when (request.channel) {
                            Channel.QR -> "صفحه‌ی سایت روی کامپیوتر خودکار به‌روز می‌شود."
                            Channel.APP -> "به مرورگر برگردید؛ ورود شما کامل شده است."
                            Channel.PHONE -> "به صفحه‌ی ورود برگردید؛ خودکار وارد سایت می‌شوید."
                        },
                        done = true,
                    )
                } else {
                    showMessage(
                        R.drawable.ic_close, Palette.danger, Palette.dangerSoft, "درخواست رد شد",
                        "هیچ اطلاعاتی برای ${request.siteName} فرستاده نشد.",
                        done = true,
                    )
                }
            }
            // On failure answered is cleared, both buttons re-enabled so the user can try again,
            // and the countdown resumes.
            result.exceptionOrNull()?.let {
                answered = false
                button?.setLoading(false)
                approveButton?.isEnabled = true
                rejectButton?.isEnabled = true
                tick()
                Snack.show(this, Async.message(it), error = true)
            }
        }
    }

    companion object {
        /**
         * Extra keys shared by intent, which writes them, and load, which reads them.
         */
        private const val EXTRA_ID = "request_id"
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_PHONE = "phone"

        /** Hosts whose links are read as login requests. */
        private val linkHosts = BuildConfig.LINK_HOSTS.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

        /** Opens this screen for a request id, optionally tied to one phone number. */
        fun intent(context: Context, requestId: String, channel: Channel, phone: String? = null): Intent =
            Intent(context, ApproveActivity::class.java)
                .putExtra(EXTRA_ID, requestId)
                .putExtra(EXTRA_CHANNEL, channel.name)
                .also { if (phone != null) it.putExtra(EXTRA_PHONE, phone) }

        /**
         * Read a request token and channel out of a link: the app's own `auth` link with an `r` parameter
         * ([Channel.APP]), or a web link on one of [linkHosts] with path `/q/{token}` ([Channel.QR]) or
         * `/a/{token}` ([Channel.APP]). Null when the link is not one of these or the token is malformed.
         */
        fun parse(uri: Uri): Pair<String, Channel>? {
            // App links carry the token in the r query parameter and always mean Channel.APP.
            if (uri.scheme == "zentelin" && uri.host == "auth") {
                val token = uri.getQueryParameter("r") ?: return null
                // Tokens must be 4 to 128 letters, digits, underscores or hyphens: "Ab_9" passes,
                // "abc" and "ab.cd" give null.
                return token.takeIf { Regex("^[A-Za-z0-9_-]{4,128}$").matches(it) }?.let { it to Channel.APP }
            }
            if (uri.scheme != "https" && uri.scheme != "http") return null
            // Host matching ignores case, and a link without a host is rejected too.
            if (uri.host?.lowercase() !in linkHosts) return null
            val segments = uri.pathSegments
            // The first segment picks the channel and the second is the token; any further
            // segments are ignored.
            if (segments.size < 2) return null
            val channel = when (segments[0]) {
                "q" -> Channel.QR
                "a" -> Channel.APP
                else -> return null
            }
            // For example, path /a/Ab_9 gives the pair ("Ab_9", APP), and /q/xyz gives null
            // because the token is too short.
            return segments[1].takeIf { Regex("^[A-Za-z0-9_-]{4,128}$").matches(it) }?.let { it to channel }
        }
    }
}
