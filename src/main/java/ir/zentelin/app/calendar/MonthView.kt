/*
 * Draws a Jalali month as a seven-column right-to-left grid directly on the canvas, and turns
 * touches into day picks or month flips. show sets year and month. The first weekday, month length
 * and row count are recomputed from those each time they are read. onDraw and hit share the same
 * cellX and rowHeight geometry, so a tap maps to the cell drawn under it. Setting marks redraws at
 * once. Setting selected or today does not call invalidate.
 */
package ir.zentelin.app.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

import kotlin.math.abs

/**
 * Jalali month grid laid out right to left: Saturday in the rightmost column
 * (column 0), Friday in the leftmost. Selected day is a filled primary circle,
 * today a primary ring. A tap picks a day; a horizontal fling flips the month.
 * Days with marks get a small dot under the number.
 */
class MonthView(
    context: Context,
    private val compact: Boolean = false,
) : View(context) {

    /** Jalali day tapped. */
    var onPick: ((Jalali.JDate) -> Unit)? = null
    /** Called with 1 for a leftward fling, -1 for a rightward one. */
    var onSwipe: ((Int) -> Unit)? = null

    var year = 1405
        private set
    var month = 1
        private set
    /**
     * Captured once at construction; it changes only when reassigned.
     */
    var today: Jalali.JDate = Jalali.local(System.currentTimeMillis()).let {
        Jalali.JDate(it.year, it.month, it.day)
    }
    var selected: Jalali.JDate? = null
    /** Day of month -> marks; days with any get a dot. */
    var marks: Map<Int, List<String>> = emptyMap()
        set(value) { field = value; invalidate() }

    private val headHeight = context.dpf(30f)
    private val number: Paint
    private val head: Paint
    private val fill: Paint
    private val ring: Paint
    private val dot: Paint
    private val detector: GestureDetector

    init {
        number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; textSize = context.dpf(15f)
        }
        head = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; textSize = context.dpf(12f)
        }
        fill = Paint(Paint.ANTI_ALIAS_FLAG)
        ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = context.dpf(1.2f)
        }
        dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // onDown returns true so the view claims the touch and keeps receiving the moves and up
        // events the tap and fling callbacks need.
        detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                hit(e.x, e.y)?.let { onPick?.invoke(it) }
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // A fling must be mostly horizontal (speed above 1.4 times the vertical speed) and
                // faster than 700 px/s. vx = -900, vy = 500 passes and sends 1; vx = 800, vy = 600
                // fails because 800 < 840.
                if (abs(vx) > abs(vy) * 1.4f && abs(vx) > 700f) {
                    onSwipe?.invoke(if (vx < 0) 1 else -1) // swipe left -> 1
                    return true
                }
                return false
            }
        })
        number.typeface = Fonts.get(context, W.MEDIUM)
        head.typeface = Fonts.get(context, W.MEDIUM)
        isClickable = true
    }

    fun show(year: Int, month: Int) {
        this.year = year; this.month = month
        requestLayout(); invalidate()
    }

    /**
     * first is the column offset of day 1, counted from Saturday as column 0. rows rounds (first +
     * days) up to whole weeks: first = 5, days = 31 gives 42 / 7 = 6 rows; first = 0, days = 29
     * gives 5.
     */
    private val first get() = CalendarStore.firstWeekday(year, month)
    private val days get() = Jalali.monthLength(year, month)
    private val rows get() = (first + days + 6) / 7

    /** Row height: fixed in compact mode, otherwise stretched to fill the view height. */
    private fun rowHeight(): Float =
        if (compact) context.dpf(46f)
        else maxOf(context.dpf(46f), (height - headHeight) / rows)

    /**
     * The view takes an exact parent height only in non-compact mode; rowHeight then stretches
     * rows to fill it, but never below 46dp. Otherwise the height is the header plus 46dp per row,
     * so months with more rows measure taller.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val wantH = (headHeight + context.dpf(46f) * rows).toInt()
        val h = if (compact || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            wantH
        } else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        detector.onTouchEvent(event) || super.onTouchEvent(event)

    /**
     * Column 0 sits at the right edge. With width 700, col 0 centres at 650 and col 6 at 50.
     */
    private fun cellX(col: Int): Float = width - (col + 0.5f) * (width / 7f)

    /** Which Jalali day a touch point landed on, or null in the head/outside. */
    private fun hit(x: Float, y: Float): Jalali.JDate? {
        if (y < headHeight) return null
        // x divided by the cell width gives a left-to-right index, and 6 minus it flips it to
        // right-to-left. The clamp catches x equal to the width, whose index of 7 would give -1.
        // With width 700, x = 20 gives index 0 and column 6.
        val col = (x / (width / 7f)).toInt().let { 6 - it }.coerceIn(0, 6)
        val rh = rowHeight()
        val row = ((y - headHeight) / rh).toInt()
        val cellIndex = row * 7 + col
        // Cells before day 1 and after the last day give days out of range and return null. With
        // first = 3, a tap on row 0, column 2 is cell 2, day 0.
        val day = cellIndex - first + 1
        return if (day in 1..days) Jalali.JDate(year, month, day) else null
    }

    override fun onDraw(canvas: Canvas) {
        // weekday header, Friday (col 6) tinted red
        val names = arrayOf("ش", "ی", "د", "س", "چ", "پ", "ج")
        // Names run Saturday to Friday to match column indexes; the baseline sits at 68% of the
        // header height.
        for (col in 0 until 7) {
            head.color = if (col == 6) Palette.withAlpha(Palette.danger, 0.8f) else Palette.faint
            canvas.drawText(names[col], cellX(col), headHeight * 0.68f, head)
        }

        val rh = rowHeight()
        val radius = context.dpf(if (compact) 18f else 15f)
        for (day in 1..days) {
            // With first = 3, day 10 lands in cell 12: column 5, row 1.
            val cell = first + day - 1
            val col = cell % 7
            val row = cell / 7
            val cx = cellX(col)
            val top = headHeight + row * rh
            // Non-compact rows can be stretched tall, so the circle is pinned 8dp below the row
            // top. Compact rows centre it 2dp above the middle, leaving room for the mark dot.
            val cy = if (!compact) top + context.dpf(8f) + radius else top + rh / 2f - context.dpf(2f)

            // A selection counts only if its year and month match the month shown.
            val isSelected = selected?.let { it.year == year && it.month == month && it.day == day } == true
            val isToday = today.year == year && today.month == month && today.day == day

            // The paints are shared across all cells, so colour and typeface are set again for
            // every day. Otherwise one day's style would leak into the next.
            number.color = Palette.text
            // Selected takes precedence over today, and today over the red Friday column.
            when {
                isSelected -> {
                    fill.color = Palette.primary
                    canvas.drawCircle(cx, cy, radius, fill)
                    number.color = Palette.onPrimary
                    number.typeface = Fonts.get(context, W.BOLD)
                }
                isToday -> {
                    ring.color = Palette.primary
                    canvas.drawCircle(cx, cy, radius, ring)
                    number.color = Palette.primary; number.typeface = Fonts.get(context, W.BOLD)
                }
                col == 6 -> {
                    number.color = Palette.withAlpha(Palette.danger, 0.85f)
                    number.typeface = Fonts.get(context, W.MEDIUM)
                }
                else -> number.typeface = Fonts.get(context, W.MEDIUM)
            }
            // Offsetting by half of ascent plus descent centres the digits vertically on cy.
            canvas.drawText(Fa.digits(day), cx, cy - (number.descent() + number.ascent()) / 2f, number)

            // a small dot under days that have marks
            val titles = marks[day] ?: emptyList()
            // The dot's colour is fixed white at construction. It sits 4.5dp below the circle's
            // bottom edge, whatever the number of marks.
            if (titles.isNotEmpty()) {
                val dotY = cy + radius + context.dpf(4.5f)
                canvas.drawCircle(cx, dotY, context.dpf(2f), dot)
            }
        }
    }
}
