/*
 * Lets the user pick an hour and a minute on two wheels in a bottom sheet. The wheels start at the
 * given time and are read only when the confirm button is tapped, which passes both values to
 * onPick and then dismisses the sheet.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa
import java.util.Locale

/** Hour and minute picker (bottom sheet): two endless wheels side by side and a confirm button. */
class TimeSheet(a: Activity, hour: Int, minute: Int, title: String, onPick: (Int, Int) -> Unit) : Sheet(a) {
    private val hours = WheelView(a, 24) { Fa.digits(String.format(Locale.US, "%02d", it)) }
    private val minutes = WheelView(a, 60) { Fa.digits(String.format(Locale.US, "%02d", it)) }

    init {
        hours.set(hour); minutes.set(minute)
        body.addView(a.label(title, 15f, Palette.text, W.BOLD), lp())

        // Left to right even in the RTL layout, so the wheels read like "۱۴:۳۰": hour, then minute.
        val wheels = a.row().apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(hours, lp(0, WRAP_CONTENT, 1f))
            addView(a.label(":", 22f, Palette.muted, W.BOLD, Gravity.CENTER), lp(WRAP_CONTENT))
            addView(minutes, lp(0, WRAP_CONTENT, 1f))
        }
        body.addView(wheels, lp().margins(top = a.dp(10)))

        // The callback runs before dismiss, as in DateSheet.
        body.addView(a.button("تأیید") { onPick(hours.value, minutes.value); dismiss() },
            lp().margins(top = a.dp(14)))
    }
}
