/*
 * Builds list views: a row with an optional icon, title column and trailing view, plus tail
 * values, group headings and dividers inset to line up with the row text.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import ir.zentelin.app.R
import kotlin.math.max

/** Trailing chevron for rows that lead somewhere. */
fun Context.chevron(): View = icon(R.drawable.ic_chevron, Palette.faint, 16)

/**
 * A list cell: optional leading icon, a title, optional second line,
 * and an optional trailing view (e.g. a switch or [chevron]).
 */
fun Context.listRow(
    icon: Int?,
    title: String,
    subtitle: String? = null,
    trailing: View? = null,
    tint: Int? = null,
    onClick: (() -> Unit)? = null,
): LinearLayout = row(if (subtitle != null) Gravity.TOP else Gravity.CENTER_VERTICAL).apply {
    setPadding(dp(8), dp(15), dp(8), dp(15))
    minimumHeight = dp(56)
    // Press feedback and clickability are added only when onClick is given.
    if (onClick != null) {
        background = pressable(null, this@listRow.dpf(14f))
        isClickable = true
        setOnClickListener { onClick() }
    }

    icon?.let {
        // With a subtitle the row is top-aligned, and the 1dp top margin lines the icon up with
        // the title line.
        addView(icon(it, tint ?: Palette.muted, 20),
            lp(dp(20), dp(20)).margins(top = if (subtitle != null) dp(1) else 0))
    }

    // Zero width with weight 1 lets the text column take the leftover space, so a trailing view
    // keeps its width and a long title is ellipsized.
    addView(column().apply {
        addView(label(title, 14f, tint ?: Palette.text, W.MEDIUM, lineSpacing = 1.2f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, lp())
        if (subtitle != null) {
            addView(label(subtitle, 12f, Palette.muted, lineSpacing = 1.6f),
                lp().margins(top = dp(5)))
        }
    }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        .margins(start = if (icon != null) dp(16) else 0, end = dp(12)))

    trailing?.let { addView(it) }
}

/** A muted value shown at a row's tail. */
fun Context.rowValue(text: String): View =
    label(text, 13f, Palette.muted, lineSpacing = 1.2f)

/** A muted group heading. */
fun Context.groupLabel(text: String): View =
    label(text, 12f, Palette.faint, W.MEDIUM).apply { setPadding(dp(8), 0, dp(8), 0) }

/** Start inset of a row divider. */
fun Context.rowDividerInset(): Int = dp(44)

/** A hairline between rows, inset from the start. */
fun Context.rowDivider(): View {
    val view = View(this)
    view.setBackgroundColor(Palette.line)
    // max keeps the hairline at least one pixel tall when 0.75dp converts to less than a pixel.
    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, max(1, dp(0.75f)))
    // 44dp equals the row's 8dp start padding plus the 20dp icon and its 16dp gap, so the divider
    // starts under the title text.
    params.marginStart = rowDividerInset()
    params.marginEnd = view.dp(8)
    view.layoutParams = params
    return view
}
