/*
 * Shows a horizontally scrolling row of chips: one for "all" (the null key) and one per InboxKind,
 * each with its own colour and a count badge. The chips are added in reverse into a left-to-right
 * strip, so "all" ends up at the right edge, and after the first layout the view scrolls to that
 * edge. The owner pushes state in through update. Tapping a chip centres it and calls onSelect
 * only for a different kind. The highlight moves only when the owner calls update again.
 */
package ir.zentelin.app.notifications

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import ir.zentelin.app.R
import ir.zentelin.app.data.InboxKind
import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.WRAP
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.util.Fa
import kotlin.math.max

/**
 * نوار دسته‌های اعلان‌ها: «همه» و هر دسته با رنگ و نشان تعداد خود.
 */
class KindBar(
    private val activity: Activity,
    private val onSelect: (InboxKind?) -> Unit,
) : HorizontalScrollView(activity) {

    /**
     * With fill-viewport and right gravity, chips that are narrower than the view as a whole are
     * pushed against the right edge.
     */
    private val strip = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = View.LAYOUT_DIRECTION_LTR  // چیدمان چپ‌به‌راست؛ ترتیب گزینه‌ها خودش برعکس شده است
        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        setPadding(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(12))
    }
    /**
     * Insertion order is kept, so iteration follows the reversed visual order.
     */
    private val chips = linkedMapOf<InboxKind?, Chip>()  // null = همه
    private var selected: InboxKind? = null
    // تا چیدمان کامل نشده اسکرول را نمی‌توان جابه‌جا کرد؛ هر بار تکرار هم لازم نیست.
    private var placed = false

    init {
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        // نوار دست‌کم به پهنای دید کشیده می‌شود.
        isFillViewport = true
        isHorizontalFadingEdgeEnabled = true
        setFadingEdgeLength(activity.dp(28))
        // همه + دسته‌ها، به ترتیب معکوس؛ «همه» در سمت راست می‌نشیند.
        (listOf<InboxKind?>(null) + InboxKind.values()).reversed().forEachIndexed { i, kind ->
            val chip = Chip(kind)
            chips[kind] = chip
            // Each chip wraps its content in width and is 36dp high.
            strip.addView(chip, LinearLayout.LayoutParams(WRAP, activity.dp(36)).apply {
                if (i > 0) leftMargin = activity.dp(8)   // فاصلهٔ بین گزینه‌ها
            })
        }
        // The strip wraps its content, and isFillViewport widens it to the view when it is
        // shorter.
        addView(strip, FrameLayout.LayoutParams(WRAP, WRAP))
        // The bar starts with "all" selected and every badge hidden.
        update(null, emptyMap())
    }

    // لبهٔ راست، جایی که «همه» است، محو نمی‌شود.
    override fun getRightFadingEdgeStrength() = 0f

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // پس از نخستین چیدمان، به انتهای راست اسکرول می‌شود تا «همه» دیده شود.
        if (!placed && strip.width > 0) {
            placed = true
            // For a 600px strip in a 400px view this scrolls to x=200, showing the right end. A
            // narrower strip clamps to 0.
            scrollTo(max(0, strip.width - width), 0)
        }
    }

    /**
     * Kinds missing from counts count as 0. The stored selection is what the click handler compares
     * against, and onSelect is not called from here.
     */
    fun update(selected: InboxKind?, counts: Map<InboxKind?, Int>) {
        this.selected = selected
        chips.forEach { (kind, chip) ->
            chip.bind(kind == selected, counts[kind] ?: 0)
        }
    }

    /** چیپ را به میانهٔ دید اسکرول کن. */
    private fun reveal(chip: Chip) {
        post {
            // Posted to run after the current event. For a chip at left 500 and width 100 in a
            // 400px view, x = 500 − 150 = 350, which centres it.
            val x = max(0, chip.left - (width - chip.width) / 2)
            smoothScrollTo(x, 0)
        }
    }

    /**
     * An inner class, so the click handler reads the bar's current selected value.
     */
    private inner class Chip(val kind: InboxKind?) : LinearLayout(activity) {
        private val color = kind?.color ?: Palette.primary
        private val glyph = activity.icon(kind?.icon ?: R.drawable.ic_inbox, color, 15)
        private val title = kind?.title ?: "همه"
        private val name = activity.label(title, 12f, Palette.muted, W.MEDIUM,
            Gravity.CENTER, 1.2f)
        private val badge = activity.label("", 11f, Palette.onPrimary, W.BOLD,
            Gravity.CENTER, 1f).apply {
                background = rounded(activity.dpf(8f), color)
                minWidth = activity.dp(16)
                setPadding(activity.dp(5), 0, activity.dp(5), 0)
            }

        init {
            orientation = HORIZONTAL
            // Right-to-left inside the chip, so the glyph sits rightmost, then the name, then the
            // badge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(12), 0, activity.dp(12), 0)
            isClickable = true; isFocusable = true
            addView(glyph)
            addView(name, lp(WRAP).margins(end = activity.dp(6)))
            addView(badge, lp(WRAP, activity.dp(16)).margins(end = activity.dp(6)))
            setOnClickListener {
                // حتی روی گزینهٔ انتخاب‌شده هم چیپ به میانه می‌آید.
                reveal(this)
                if (kind != selected) onSelect(kind)
            }
        }

        fun bind(active: Boolean, count: Int) {
            // The stroke width is at least 1px, even when 1dp rounds down to 0.
            val r = activity.dpf(18f); val stroke = max(1, activity.dp(1))
            // An active chip gets a colour tint fill (18% alpha at night, 10% otherwise) and a 45%
            // alpha border in its colour. An inactive chip uses the surface colour and the line
            // colour. Both share radius r with the press effect.
            background = activity.pressable(if (active)
                rounded(r, Palette.withAlpha(color, if (Palette.night) 0.18f else 0.10f), stroke, Palette.withAlpha(color, 0.45f))
            else rounded(r, Palette.surface, stroke, Palette.line), r)
            name.setTextColor(if (active) color else Palette.muted)
            name.typeface = Fonts.get(activity, if (active) W.BOLD else W.MEDIUM)
            badge.text = Fa.digits(count)
            // The badge is hidden for zero or negative counts, but its text is still set.
            badge.visibility = if (count > 0) VISIBLE else GONE
            isSelected = active
            // The accessibility text is the title, plus the count of new messages when it is
            // positive.
            contentDescription = "$title" + if (count > 0) "، ${Fa.digits(count)} پیام تازه" else ""
        }
    }
}
