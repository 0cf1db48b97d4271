/*
 * Lets the user pick a date from a month grid in a bottom sheet. y and m hold the shown month;
 * step changes it by one with year wrap-around, and show updates the title, the grid and the event
 * marks. The selection is set once from initial and is not moved while browsing. A tap passes the
 * date to onPick, then dismisses the sheet.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

/** Compact month-grid date picker (bottom sheet). Arrows and swipes move month-by-month; tapping a day
 *  returns it and closes the sheet. */
class DateSheet(private val activity: Activity, initial: Jalali.JDate, private val events: List<CalEvent>, onPick: (Jalali.JDate) -> Unit) : Sheet(activity) {
    private val month = MonthView(activity, compact = true)
    private val title = activity.label("", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f)
    private var y: Int
    private var m: Int

    init {
        y = initial.year; m = initial.month
        month.selected = initial

        val bar = activity.row().apply {
            addView(title, lp(0, WRAP_CONTENT, 1f))
            addView(arrow(activity, forward = false) { step(-1) }, lp(activity.dp(40), activity.dp(40)))
            addView(arrow(activity, forward = true) { step(1) }, lp(activity.dp(40), activity.dp(40)))
        }
        body.addView(bar, lp())
        body.addView(month, lp().margins(top = activity.dp(6)))

        // The callback runs before dismiss, so it receives the date while the sheet is still open.
        month.onPick = { onPick(it); dismiss() }
        month.onSwipe = { step(it) }
        show(y, m)
    }

    private fun step(delta: Int) {
        var ny = y; var nm = m + delta
        if (nm > 12) { nm = 1; ny++ } else if (nm < 1) { nm = 12; ny-- }
        // Steps that would leave years 1201..1599 are ignored. For example, month 12 of 1599 with
        // delta 1 stays put.
        if (ny in 1201..1599) show(ny, nm)
    }

    private fun show(ny: Int, nm: Int) {
        y = ny; m = nm
        title.text = Fa.monthName(m) + " " + Fa.digits(y)
        month.show(y, m); month.marks = marksOf(events, y, m)
    }
}
