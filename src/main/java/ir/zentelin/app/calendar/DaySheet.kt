/*
 * Builds a bottom sheet for one calendar day. Its header shows the formatted date, an event count
 * and a close button. Below it is a height-capped scrolling list with one tappable row per event,
 * separated by hairlines. All views are built once in the init block from the events passed to the
 * constructor. Each row takes its colours and secondary line from two facts: whether the event is
 * the viewer's own, and whether it is a pending invitation. The `me` value is passed to `others`
 * to pick the participants named under an owned event.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import ir.zentelin.app.R
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.data.CalPerson
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.asName
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

/**
 * Bottom sheet listing the events of one day. Tapping a row dismisses the
 * sheet and hands the event to [onOpen].
 */
class DaySheet(
    private val activity: Activity,
    day: Jalali.JDate,
    events: List<CalEvent>,
    private val me: String,
    private val onOpen: (CalEvent) -> Unit,
) : Sheet(activity) {

    init {
        glass()
        // the panel is at least half the screen tall
        panel.minimumHeight = (activity.resources.displayMetrics.heightPixels * 0.50f).toInt()

        // header: day title and event count, with a close button
        val head = activity.row()
        // Zero width with weight 1 makes the title column take all space the close button leaves,
        // which pushes the button to the far end of the header row.
        head.addView(activity.column().apply {
            addView(
                activity.label(CalFmt.day(day.year, day.month, day.day), 19f, Palette.text, W.BOLD,
                    lineSpacing = 1.2f),
                lp(),
            )
            // The count comes straight from the list passed in, so an empty list shows a zero
            // count over an empty scroll area.
            addView(
                activity.label("${Fa.digits(events.size)} رویداد", 12f, Palette.muted,
                    lineSpacing = 1.2f),
                lp().margins(top = activity.dp(4)),
            )
        }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(
            activity.iconButton(R.drawable.ic_close, "بستن", Palette.muted) { dismiss() },
        )
        body.addView(head, lp())

        // the event list scrolls inside a box capped below the header, so the
        // header always stays visible; no scrollbar and no overscroll effect
        val scrollMax = (activity.resources.displayMetrics.heightPixels * 0.50f - activity.dp(112)).toInt()
        // The cap is half the screen height minus 112dp for the header and margins, matching the
        // panel's half-screen minimum. For example, a 1920 px screen at density 3 gives 960 - 336
        // = 624 px.
        val scroll = MaxScroll(activity, scrollMax).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val listCol = activity.column()
        // A separator is added only before rows after the first, so n events give n - 1 hairlines
        // and a single event has none.
        events.forEachIndexed { i, event ->
            // inset hairline between rows
            if (i > 0) listCol.addView(
                View(activity).apply {
                    setBackgroundColor(Palette.line)
                    // The start inset of 70dp keeps the line clear of the row's 4dp padding and
                    // 50dp time column. maxOf(1, …) keeps the 0.75dp line at least one pixel tall
                    // where it would otherwise round to zero.
                    layoutParams = lp(LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, activity.dp(0.75f))).margins(
                        start = activity.dp(70), end = activity.dp(4),
                    )
                },
            )
            listCol.addView(row(event))
        }
        scroll.addView(listCol)
        body.addView(scroll, lp().margins(top = activity.dp(10)))
    }

    /** Display name of a person, falling back to the phone number. */
    private fun nameOf(p: CalPerson) = if (p.name.isBlank()) Fa.phone(p.phone) else p.name

    /** Secondary line: the inviter or the other participants, or null when there are none. */
    private fun subline(e: CalEvent): String? {
        // Events owned by someone else name their owner; a null owner becomes an empty name, so
        // the text still renders. Only the exact status "pending" produces the invitation wording.
        if (!e.mine) {
            val who = e.owner?.let { nameOf(it) } ?: ""
            return if (e.status == "pending") "دعوت از $who · منتظر پاسخ شما" else "با $who"
        }
        // For owned events the line names the participants returned by `others(me)`. Two are named
        // in full. With more, the first is named and the rest counted: four others give the first
        // name plus "3 others".
        val others = e.others(me)
        return when {
            others.isEmpty() -> null
            others.size == 1 -> "با ${nameOf(others[0])}"
            others.size == 2 -> "با ${nameOf(others[0])} و ${nameOf(others[1])}"
            else -> "با ${nameOf(others[0])} و ${Fa.digits(others.size - 1)} نفر دیگر"
        }
    }

    private fun row(e: CalEvent): View {
        // Only events owned by someone else and marked exactly "pending" count as invitations. An
        // owned event is never highlighted, whatever its status.
        val invited = !e.mine && e.status == "pending"
        return activity.row(Gravity.TOP).apply {
            setPadding(activity.dp(4), activity.dp(14), activity.dp(4), activity.dp(14))
            background = activity.pressable(null, activity.dpf(14f))
            isClickable = true
            // The sheet is dismissed before onOpen runs, so whatever onOpen starts follows the
            // sheet's closing.
            setOnClickListener { dismiss(); onOpen(e) }

            // start time, highlighted for pending invitations
            addView(activity.label(
                Fa.time(e.startsAt), 15f, if (invited) Palette.primary else Palette.text, W.BOLD,
                gravity = Gravity.START, lineSpacing = 1.2f,
            ).apply {
                // RTL direction with view-start alignment keeps the time text aligned to the same
                // edge of its fixed 50dp column for every row.
                textDirection = View.TEXT_DIRECTION_RTL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }, lp(activity.dp(50), LinearLayout.LayoutParams.WRAP_CONTENT))

            // thin vertical accent, stronger for pending invitations
            addView(View(activity).apply {
                // The accent is 2dp wide with 1dp corners; its alpha is 0.9 for invitations and
                // 0.4 otherwise.
                background = rounded(activity.dpf(1f),
                    Palette.withAlpha(Palette.primary, if (invited) 0.9f else 0.4f))
            }, lp(activity.dp(2), LinearLayout.LayoutParams.MATCH_PARENT).margins(
                start = activity.dp(8), end = activity.dp(12)))

            // Weight 1 with zero width lets the text column fill what remains after the time
            // column and accent, so long titles wrap there.
            addView(activity.column().apply {
                addView(activity.label(e.title, 14f, Palette.text, W.MEDIUM, lineSpacing = 1.3f)
                    .asName(), lp())
                // When subline returns null, for an owned event with no other participants, the
                // row shows only the title.
                subline(e)?.let {
                    addView(activity.label(it, 12f,
                        if (invited) Palette.primary else Palette.muted, lineSpacing = 1.4f).asName(),
                        lp().margins(top = activity.dp(4)))
                }
            }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
