/*
 * Builds small calendar views and groups event titles by Jalali day for a month. `chip`, `hint`
 * and `arrow` return styled views, with `chip` and `arrow` wired to a click callback. `marksOf`
 * skips declined events and buckets the rest by day for the given month, and `monthArrow` simply
 * forwards to `arrow`.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ir.zentelin.app.R
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Jalali

fun chip(a: Activity, iconRes: Int?, text: String, onClick: () -> Unit): LinearLayout = with(a) {
    row().apply {
        // The border is at least 1 px even when dp(1) rounds down to zero on low-density screens.
        background = pressable(
            rounded(dpf(20f), 0, maxOf(1, dp(1)), Palette.lineStrong),
            dpf(20f),
        )
        isClickable = true
        minimumHeight = dp(42)
        setPadding(dp(14), 0, dp(16), 0)
        // The icon is added only when a resource is given, with an end margin separating it from
        // the text.
        if (iconRes != null) {
            addView(icon(iconRes, Palette.muted, 18), lp(dp(18), dp(18)).margins(end = dp(8)))
        }
        addView(label(text, 13f, Palette.text, W.MEDIUM, lineSpacing = 1.2f), lp(ViewGroup.LayoutParams.WRAP_CONTENT))
        setOnClickListener { onClick() }
    }
}

fun hint(a: Activity, text: String): TextView = with(a) {
    label(text, 12f, Palette.muted, lineSpacing = 1.6f)
}

fun arrow(a: Activity, forward: Boolean, onClick: () -> Unit): View = with(a) {
    FrameLayout(this).apply {
        background = pressable(null, dpf(20f))
        isClickable = true
        contentDescription = if (forward) "ماه بعد" else "ماه قبل"
        addView(
            icon(R.drawable.ic_chevron, Palette.muted, 20).apply {
                // A single chevron drawable serves both directions, rotated 180 degrees for the
                // previous month.
                rotation = if (forward) 0f else 180f
            },
            frame(dp(20), dp(20), Gravity.CENTER),
        )
        setOnClickListener { onClick() }
    }
}

/** عنوان رویدادهای ردنشدهٔ هر روزِ ماهِ داده‌شده، به تفکیک روز. */
fun marksOf(list: List<CalEvent>, year: Int, month: Int): Map<Int, List<String>> {
    // Days without events are absent from the map rather than mapped to empty lists; titles keep
    // the input order within each day.
    val byDay = HashMap<Int, MutableList<String>>()
    for (e in list) {
        if (e.status == "declined") continue
        // Each start time is converted with Jalali.local, and only dates whose year and month
        // match the arguments are kept, keyed by day.
        val d = Jalali.local(e.startsAt)
        if (d.year == year && d.month == month) byDay.getOrPut(d.day) { mutableListOf() }.add(e.title)
    }
    return byDay
}

/**
 * Same view and behaviour as `arrow`, under a second name.
 */
fun monthArrow(a: Activity, forward: Boolean, onClick: () -> Unit) = arrow(a, forward, onClick)
