/*
 * Builds a scrolling settings list whose rows either open other screens or change stored
 * preferences, and keeps the fingerprint row in step with the lock's state. The constructor
 * assembles every row once. refreshBiometric rewrites the toggle and subtitle when the tab is
 * shown, when a "settings" event arrives, and after enabling or disabling. Enabling runs a
 * fingerprint prompt whose callbacks decide where the toggle ends up, while fingerCancel tracks
 * the single pending prompt so a new attempt or a disable cancels the old one. Choosing a theme
 * saves it and recreates the activity, so the picker only reflects the theme active when it was
 * built.
 */
package ir.zentelin.app.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import ir.zentelin.app.R
import ir.zentelin.app.data.Prefs
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.lock.AppLockActivity
import ir.zentelin.app.lock.Biometric
import ir.zentelin.app.notifications.SiteNotificationsActivity
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.ThemePreview
import ir.zentelin.app.ui.ToggleView
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.WRAP
import ir.zentelin.app.ui.chevron
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.groupLabel
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.listRow
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.rowDivider
import ir.zentelin.app.util.Fa

/**
 * Settings: appearance, app lock, biometrics, site notifications, and the
 * about entry point. Everything in Persian.
 */
class SettingsTab(activity: HostActivity) : Tab(activity) {

    private val scroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    override val view: View get() = scroll

    /**
     * Both stay null when biometricStatus is NONE at construction; refreshBiometric then returns
     * early, and bioToggle is created but never added to the list.
     */
    private var bioSubtitle: TextView? = null
    private var bioRow: View? = null
    private val bioToggle = ToggleView(activity)

    /**
     * Handle for the prompt in flight. The success and failure callbacks and disableBiometric
     * clear it, so a non-null value means a prompt may still be open.
     */
    private var fingerCancel: CancellationSignal? = null

    init {
        val list = activity.column().apply {
            setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(32))
        }

        // APPEARANCE
        list.addView(activity.groupLabel("ظاهر"), lp().margins(
            top = activity.dp(4), bottom = activity.dp(12)))
        list.addView(themePicker(), lp())

        // APP LOCK
        list.addView(activity.groupLabel("قفل و امنیت"), lp().margins(
            top = activity.dp(30), bottom = activity.dp(2)))

        list.addView(activity.listRow(
            R.drawable.ic_lock, "تغییر الگوی قفل",
            "الگوی فعلی را می‌کشید و الگوی تازه می‌سازید.",
            activity.chevron()
        ) { changePattern() })

        // Only NONE hides the row. A status such as NOT_ENROLLED still shows it, so the subtitle
        // can tell the user what to do.
        if (AppLock.biometricStatus(activity) != AppLock.Biometric.NONE) {
            list.addView(activity.rowDivider())
            // Tapping anywhere on the row goes through toggle(), so row taps and direct toggle
            // taps both reach this handler.
            bioToggle.onChange = { on -> if (on) enableBiometric() else disableBiometric() }
            val row = activity.listRow(
                R.drawable.ic_fingerprint, "ورود با اثر انگشت", "",
                bioToggle
            ) { bioToggle.toggle() }
            // capture the subtitle so it can be rewritten as state changes
            bioSubtitle = (row.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
            bioRow = row
            list.addView(row)
        }

        // NOTIFICATIONS
        list.addView(activity.groupLabel("اعلان‌ها"), lp().margins(
            top = activity.dp(30), bottom = activity.dp(2)))
        list.addView(activity.listRow(
            R.drawable.ic_bell, "اعلان سایت‌ها",
            "انتخاب کنید کدام سایت‌ها برایتان اعلان بفرستند.",
            activity.chevron()
        ) { activity.startActivity(SiteNotificationsActivity.intent(activity)) })

        // ABOUT
        list.addView(activity.groupLabel("فینگت"), lp().margins(
            top = activity.dp(30), bottom = activity.dp(2)))
        list.addView(activity.listRow(
            R.drawable.ic_info, "درباره‌ی فینگت",
            "نسخه ${Fa.digits("0.1.42")}",
            activity.chevron()
        ) { activity.startActivity(Intent(activity, AboutActivity::class.java)) })

        scroll.addView(list)
        // Runs after the row is attached, so the first subtitle and toggle state match what is
        // stored.
        refreshBiometric()
    }

    /**
     * State is read again because enrollment, revocation or the stored setting may have changed
     * while the tab was off screen.
     */
    override fun onShown() = refreshBiometric()

    override fun onEvent(event: String) {
        if (event == "settings") refreshBiometric()
    }

    override fun scrollToTop() { scroll.smoothScrollTo(0, 0) }

    // ---- appearance ------------------------------------------------------

    private fun themePicker(): View {
        // Read only once, because chooseTheme recreates the activity instead of moving the check
        // mark in place.
        val current = Prefs.theme(activity)
        val wrap = activity.row(Gravity.TOP).apply {
            setPadding(activity.dp(8), 0, activity.dp(8), 0)
        }
        // Each theme gets an equal-weight cell; every cell except index 0 gets a 10dp end margin.
        Prefs.Theme.values().forEachIndexed { i, t ->
            val cell = activity.column(Gravity.CENTER_HORIZONTAL).apply {
                isClickable = true
                contentDescription = "ظاهر ${t.title}"
                setOnClickListener { chooseTheme(t) }
            }
            // The preview is given true for LIGHT, false for DARK and null for SYSTEM.
            cell.addView(ThemePreview(activity, when (t) {
                Prefs.Theme.LIGHT -> true
                Prefs.Theme.DARK -> false
                Prefs.Theme.SYSTEM -> null
            }).also { it.chosen = t == current }, lp(height = activity.dp(86)))
            val selected = t == current
            val captionRow = activity.row(Gravity.CENTER)
            if (selected) {
                captionRow.addView(activity.icon(R.drawable.ic_check, Palette.primary, 14))
            }
            // The selected cell shows a check icon, primary colour and bold text with a 4dp end
            // gap; the other cells use muted, medium-weight text and no gap.
            captionRow.addView(activity.label(t.title, 12f,
                if (selected) Palette.primary else Palette.muted,
                if (selected) W.BOLD else W.MEDIUM, lineSpacing = 1.2f),
                lp(WRAP).margins(end = if (selected) activity.dp(4) else 0))
            cell.addView(captionRow, lp().margins(top = activity.dp(10)))
            wrap.addView(cell, lp(0, WRAP, 1f).margins(
                start = if (i > 0) activity.dp(10) else 0))
        }
        return wrap
    }

    private fun chooseTheme(t: Prefs.Theme) {
        // Picking the active theme returns early, which avoids a needless recreate.
        if (t == Prefs.theme(activity)) return
        Prefs.setTheme(activity, t)
        activity.recreate()
    }

    // ---- lock ------------------------------------------------------------

    private fun changePattern() {
        activity.startActivity(Intent(activity, AppLockActivity::class.java)
            .putExtra("change", true))
    }

    // ---- biometrics ------------------------------------------------------

    private fun refreshBiometric() {
        val sub = bioSubtitle ?: return
        val status = AppLock.biometricStatus(activity)
        // The toggle shows biometricUsable rather than the raw hardware status, so it can read off
        // even when the hardware is READY.
        val enabled = AppLock.biometricUsable(activity)
        bioToggle.set(enabled, false)
        // NOT_ENROLLED takes priority over the revoked notice; the default description shows only
        // when neither applies.
        sub.text = when {
            status == AppLock.Biometric.NOT_ENROLLED ->
                "اول در تنظیمات گوشی اثر انگشت ثبت کنید."
            AppLock.biometricRevoked(activity) ->
                "با ثبت اثر انگشت تازه در گوشی خاموش شد؛ دوباره روشنش کنید."
            else -> "باز کردن فینگت و تأیید ورود به سایت‌ها با یک لمس."
        }
    }

    private fun enableBiometric() {
        // Any status other than READY, such as NOT_ENROLLED, turns the toggle back off and opens
        // enrollment instead of prompting.
        if (AppLock.biometricStatus(activity) != AppLock.Biometric.READY) {
            bioToggle.set(false)
            openEnrollment()
            return
        }
        // A null cipher means AppLock could not prepare one for enrollment, so the toggle reverts
        // and an error snack is shown.
        val cipher = AppLock.enrollmentCipher()
        if (cipher == null) {
            bioToggle.set(false)
            activity.snack("این گوشی اجازه‌ی ثبت اثر انگشت برای فینگت را نداد", true)
            return
        }
        // Cancels any earlier prompt so at most one authentication is pending.
        fingerCancel?.cancel()
        fingerCancel = Biometric.authenticate(
            activity,
            cipher,
            "ورود با اثر انگشت",
            "برای فعال‌سازی، انگشت خود را روی حسگر بگذارید",
            "انصراف",
            Biometric.Callbacks(
                {
                    activity.snack("انگشت خود را روی حسگر بگذارید")
                },
                { activity.snack(it, true) },
                { c ->
                    fingerCancel = null
                    // A successful prompt is not enough on its own. AppLock.proves must accept the
                    // returned cipher before the setting is saved and any revoked notice is
                    // cleared; otherwise the toggle reverts.
                    if (AppLock.proves(c)) {
                        AppLock.setBiometric(activity, true)
                        AppLock.clearRevokedNotice(activity)
                        refreshBiometric()
                        activity.snack("ورود با اثر انگشت روشن شد")
                    } else {
                        bioToggle.set(false)
                        activity.snack("اثر انگشت تأیید نشد؛ دوباره امتحان کنید", true)
                    }
                },
                {
                    // Any end without success turns the toggle off; a null message means no snack
                    // is shown.
                    fingerCancel = null
                    bioToggle.set(false)
                    if (it != null) activity.snack(it, true)
                }
            )
        )
    }

    private fun disableBiometric() {
        // A prompt still open from an enable attempt is cancelled, so disabling mid-prompt does
        // not leave it running.
        fingerCancel?.cancel(); fingerCancel = null
        AppLock.setBiometric(activity, false)
        refreshBiometric()
        activity.snack("تأیید ورود از این به بعد فقط با الگو انجام می‌شود")
    }

    // ---- helpers ---------------------------------------------------------

    private fun openEnrollment() {
        // Picks the most specific enrollment screen the OS level offers: biometric enrollment on R
        // and later, fingerprint enrollment on P and Q, and general security settings below P.
        val intent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Intent(Settings.ACTION_FINGERPRINT_ENROLL)
            else -> Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        external(intent) {
            activity.snack("اثر انگشت را از تنظیمات امنیت گوشی ثبت کنید")
        }
    }

    private fun external(intent: Intent, failed: () -> Unit) {
        try {
            // AppLock is told before launch that leaving the app is expected. If no activity
            // handles the intent, endExternal reverses that and the failed callback runs instead.
            AppLock.allowExternal()
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLock.endExternal()
            failed()
        }
    }
}
