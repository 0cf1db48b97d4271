/*
 * Shows one tappable row that opens MeetingsActivity, inside a vertical container laid out right
 * to left. paint() throws away the current children and builds the row again, so the meeting count
 * is read from MeetingStore only when the bar is painted. The row holds, in order, a ring icon, a
 * two-line text column that takes the spare width, an optional count pill and a chevron. A tap
 * anywhere on the row starts the meetings screen.
 */
package ir.zentelin.app.main

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zentelin.app.R
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa

/**
 * A single entry row that opens [MeetingsActivity]. When there are stored
 * meetings, their count is shown before the chevron.
 */
class MeetingsBar(private val activity: MainActivity) : LinearLayout(activity) {

    init {
        orientation = VERTICAL
        // Laid out right-to-left.
        layoutDirection = LAYOUT_DIRECTION_RTL
        setPadding(0, activity.dp(8), 0, activity.dp(14))
        // Painting in init means the bar has content as soon as it is constructed; later calls
        // refresh it.
        paint()
    }

    fun paint() {
        // Clearing first keeps repeated paint() calls from stacking duplicate rows.
        removeAllViews()
        addView(entryRow(), lp())
    }

    private fun entryRow(): View {
        val row = activity.row().apply {
            // The pressable background has 14dp corners; isClickable lets it show the pressed
            // state.
            background = activity.pressable(null, activity.dpf(14f))
            isClickable = true
            setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10))
        }
        row.addView(activity.ringIcon(R.drawable.ic_meeting, Palette.text, 44, 19), lp(activity.dp(44), activity.dp(44)))

        val text = activity.column()
        text.addView(
            activity.label("جلسه\u200cی گروهی", 14f, Palette.text, W.MEDIUM, lineSpacing = 1.2f),
            lp(),
        )
        text.addView(
            activity.label("شروع همین حالا یا برنامه\u200cریزی برای بعد", 12f, Palette.muted, lineSpacing = 1.2f),
            lp().margins(top = activity.dp(4)),
        )
        row.addView(
            text,
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = activity.dp(12), end = activity.dp(8)),
        )

        // This is the number of stored meetings when paint() runs: with 3 items the pill shows 3
        // through Fa.digits, and with 0 no pill is added.
        val meetingCount = MeetingStore.items().size
        if (meetingCount > 0) {
            val pill = activity.row().apply { gravity = Gravity.CENTER_VERTICAL }
            pill.addView(activity.icon(R.drawable.ic_contacts, Palette.faint, 14), lp(activity.dp(14), activity.dp(14)))
            pill.addView(
                activity.label(Fa.digits(meetingCount), 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f),
                lp().margins(start = activity.dp(4)),
            )
            row.addView(pill, lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(end = activity.dp(6)))
        }

        val chevron = activity.icon(R.drawable.ic_chevron, Palette.faint, 18)
            .apply { rotation = 180f }
        row.addView(chevron, lp(activity.dp(18), activity.dp(18)))

        row.setOnClickListener {
            activity.startActivity(Intent(activity, MeetingsActivity::class.java))
        }
        return row
    }
}
