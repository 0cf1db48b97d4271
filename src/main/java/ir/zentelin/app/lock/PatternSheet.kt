/*
 * Shows a bottom sheet where the user draws a lock pattern and runs `onVerified` once `AppLock`
 * accepts it. Each completed pattern from `PatternView` is checked in order: an active lockout
 * first, then a minimum of four dots, then `AppLock.check` on a background thread. The result
 * comes back on the UI thread, where success or failure is recorded and the status label and view
 * are updated. `refreshLockout` is shared by the initial display and the failure path, so an
 * active lockout disables input whenever either one runs.
 */
package ir.zentelin.app.lock

import android.app.Activity
import android.view.Gravity
import android.view.HapticFeedbackConstants
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.util.Fa

object PatternSheet {
    fun show(activity: Activity, title: String, onVerified: () -> Unit) {
        val sheet = Sheet(activity).header(title)
        val context = activity
        val status = context.label("الگوی خود را بکشید", 13f, Palette.muted, gravity = Gravity.CENTER)
        sheet.body.addView(status, lp().margins(context.dp(6)))
        val screenWidth = activity.resources.displayMetrics.widthPixels
        // The pattern is square and sized to whichever is smaller: the screen width minus 96dp, or
        // 250dp. On a 360dp-wide screen, 264dp is capped to 250dp.
        val size = minOf(screenWidth - context.dp(96), context.dp(250))
        val pattern = PatternView(context).apply {
            idleColor = Palette.lineStrong
            activeColor = Palette.primary
            successColor = Palette.primary
            errorColor = Palette.danger
        }
        sheet.body.addView(pattern, lp(size, size).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = context.dp(16)
        })
        sheet.body.addView(context.button("انصراف", FButton.Kind.GHOST) {
            sheet.dismiss()
        }, lp().margins(context.dp(10)))

        fun setStatus(text: String, error: Boolean) {
            status.text = text
            status.setTextColor(if (error) Palette.danger else Palette.muted)
        }

        // Disables input and shows the remaining wait while a lockout is active.
        fun refreshLockout(): Boolean {
            val left = AppLock.lockoutRemaining(activity)
            if (left <= 0L) return false
            val seconds = (left + 999) / 1000
            val msg = if (seconds < 60) {
                "${Fa.digits(seconds)} ثانیه"
            } else {
                "${Fa.digits((seconds + 59) / 60)} دقیقه"
            }
            setStatus("تلاش\u200cهای اشتباه زیاد بود؛ $msg دیگر امتحان کنید", true)
            pattern.alpha = 0.35f
            pattern.inputEnabled = false
            // Looks again in a second: the wait counts down, and input returns once it is over.
            pattern.postDelayed({
                if (!refreshLockout()) { pattern.alpha = 1f; pattern.inputEnabled = true; setStatus("الگوی خود را بکشید", false) }
            }, 1_000L)
            return true
        }

        // Resets the status label for a new drag, but only when no lockout time remains, so an
        // active lockout message stays visible.
        pattern.onStart = {
            if (AppLock.lockoutRemaining(activity) == 0L) {
                setStatus("الگوی خود را بکشید", false)
            }
        }

        pattern.onComplete = complete@{ dots ->
            if (refreshLockout()) return@complete
            if (dots.size < AppLock.MIN_DOTS) {
                pattern.mark(PatternView.State.ERROR, 900L)
                setStatus("دست\u200cکم ${Fa.digits(AppLock.MIN_DOTS)} نقطه را به هم وصل کنید", true)
                return@complete
            }
            // Input stays off while the check runs, so a second pattern cannot be submitted before
            // the first result arrives.
            pattern.inputEnabled = false
            val appContext = activity.applicationContext
            // The check runs off the main thread. Only the application context is passed to it.
            Thread {
                val ok = AppLock.check(appContext, dots)
                activity.runOnUiThread {
                    // The user may have cancelled the sheet during the check; in that case the
                    // result is not recorded or shown.
                    if (!sheet.isShowing) return@runOnUiThread
                    if (ok) {
                        AppLock.recordSuccess(appContext)
                        pattern.mark(PatternView.State.SUCCESS)
                        // A short delay lets the success colour be seen before the sheet closes
                        // and the callback fires.
                        pattern.postDelayed({ sheet.dismiss(); onVerified() }, 220L)
                    } else {
                        val attemptsLeft = AppLock.recordFailure(appContext)
                        // Input is enabled again here, but `refreshLockout` below turns it off if
                        // this failure started a lockout. In that case the lockout message
                        // replaces the attempt-count message.
                        pattern.inputEnabled = true
                        pattern.mark(PatternView.State.ERROR, 1000L)
                        pattern.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        if (!refreshLockout()) {
                            val msg = if (attemptsLeft <= 3) {
                                "الگو اشتباه است · ${Fa.digits(attemptsLeft)} تلاش دیگر"
                            } else {
                                "الگو اشتباه است"
                            }
                            setStatus(msg, true)
                        }
                    }
                }
            }.start()
        }
        // Runs before the sheet is shown, so a lockout that is already active shows its wait and
        // disables the pattern from the start.
        refreshLockout()
        sheet.show()
    }
}
