/*
 * Draws a 3×3 dot grid and turns one touch drag into an ordered list of dot indices (0–8,
 * row-major). Touch events go through `track`, which hit-tests each point and appends dots to
 * `selected`. `onDraw` renders `selected`, with a trailing line to the finger and a short pop
 * animation per dot. On finger lift the list is handed to `onComplete`. The owner then calls
 * `mark` to colour the result and optionally clear it after a delay, and it toggles `inputEnabled`
 * to block touches.
 */
package ir.zentelin.app.lock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import kotlin.math.hypot
import kotlin.ranges.coerceIn

class PatternView(context: Context) : View(context) {
    enum class State { NORMAL, ERROR, SUCCESS }

    /**
     * Chooses the colour used for the line and the selected dots. `mark` sets it, and `clear` puts
     * it back to NORMAL.
     */
    private var state = State.NORMAL
    var onComplete: ((List<Int>) -> Unit)? = null
    var onStart: (() -> Unit)? = null
    var inputEnabled = true
    var idleColor = 0
    var activeColor = 0
    var successColor = 0
    var errorColor = 0

    private val density = resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 3.5f * density
    }
    private val path = Path()
    private val selected = mutableListOf<Int>()
    /**
     * Records the time each dot index was added, which `onDraw` uses for its per-dot animation.
     * The array is sized for the nine grid indices.
     */
    private val selectedAt = LongArray(9)
    private val overshoot = OvershootInterpolator(2.2f)
    /**
     * True from ACTION_DOWN until the finger lifts; while it is true, a line segment is drawn from
     * the last dot to the finger.
     */
    private var drawing = false
    private var fingerX = 0f
    private var fingerY = 0f
    private val clearRunnable = Runnable { clear() }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isHapticFeedbackEnabled = true
    }

    private fun cell() = width / 3f
    /**
     * Index to centre: with a cell size of 100, index 5 is column 2, row 1, giving a centre of
     * (250, 150).
     */
    private fun cx(i: Int) = (i % 3 + 0.5f) * cell()
    private fun cy(i: Int) = (i / 3 + 0.5f) * cell()
    private fun color() = when (state) {
        State.NORMAL -> activeColor
        State.ERROR -> errorColor
        State.SUCCESS -> successColor
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The view is always square. With an unspecified height it follows the width; otherwise it
        // takes the smaller side.
        val size = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w
        } else {
            minOf(w, h)
        }
        setMeasuredDimension(size, size)
    }

    fun mark(value: State, holdMs: Long = 0L) {
        state = value
        // Any pending clear is cancelled first, so only the most recent `mark` call decides when
        // the pattern resets.
        removeCallbacks(clearRunnable)
        if (holdMs > 0L) postDelayed(clearRunnable, holdMs)
        invalidate()
    }

    fun clear() {
        removeCallbacks(clearRunnable)
        selected.clear()
        drawing = false
        state = State.NORMAL
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled means the view does not consume the gesture at all.
        if (!inputEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clear()
                drawing = true
                // Keeps a scrolling parent from taking over the gesture while a pattern is being
                // drawn.
                parent?.requestDisallowInterceptTouchEvent(true)
                onStart?.invoke()
                track(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Batched historical points are replayed so that a fast swipe still hits every dot
                // it passes over.
                for (i in 0 until event.historySize) {
                    track(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                track(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                drawing = false
                invalidate()
                // A copy is passed so that a later `clear` does not change the list the callback
                // holds. A tap that hits no dot reports nothing.
                if (selected.isNotEmpty()) onComplete?.invoke(selected.toList())
            }
            MotionEvent.ACTION_CANCEL -> clear()
        }
        return true
    }

    private fun track(x: Float, y: Float) {
        fingerX = x
        fingerY = y
        // Points outside the grid give a row or column outside 0..2 and select nothing, but they
        // still move the trailing line.
        val column = (x / cell()).toInt()
        val row = (y / cell()).toInt()
        if (column in 0..2 && row in 0..2) {
            val dot = row * 3 + column
            if (dot !in selected) {
                // A dot counts only when the point is within 34% of a cell from its centre, so
                // touches near cell corners hit nothing.
                val hitRadius = cell() * 0.34f
                if (hypot((x - cx(dot)).toDouble(), (y - cy(dot)).toDouble()).toFloat() < hitRadius) {
                    // A dot lying exactly between the previous and the new one is selected too.
                    selected.lastOrNull()?.let { last ->
                        val midRow = (last / 3 + row) / 2
                        // The middle cell exists only when both the row sums and the column sums
                        // are even. From 0 to 8 the sums are 2 and 2, so dot 4 is added. From 0 to
                        // 2 they are 0 and 2, so dot 1 is added. From 0 to 5 the row sum is 1, so
                        // nothing is added.
                        val midColumn = (last % 3 + column) / 2
                        val rowSum = last / 3 + row
                        val columnSum = last % 3 + column
                        if (rowSum % 2 == 0 && columnSum % 2 == 0) {
                            val middle = midRow * 3 + midColumn
                            if (middle !in selected && middle != dot) add(middle)
                        }
                    }
                    add(dot)
                }
            }
        }
        invalidate()
    }

    private fun add(index: Int) {
        selected += index
        // Stamping the time here starts the pop animation for this dot, and each added dot gets a
        // haptic tick.
        selectedAt[index] = SystemClock.uptimeMillis()
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    override fun onDraw(canvas: Canvas) {
        val current = color()
        if (selected.isNotEmpty()) {
            path.reset()
            selected.forEachIndexed { index, dot ->
                if (index == 0) path.moveTo(cx(dot), cy(dot)) else path.lineTo(cx(dot), cy(dot))
            }
            if (drawing) path.lineTo(fingerX, fingerY)
            linePaint.color = current
            // Alpha is set after colour because setting the colour replaces the alpha; this keeps
            // the line translucent.
            linePaint.alpha = 140
            canvas.drawPath(path, linePaint)
        }
        val now = SystemClock.uptimeMillis()
        var animating = false
        for (i in 0 until 9) {
            val active = i in selected
            val progress = if (active) {
                ((now - selectedAt[i]) / 260f).coerceIn(0f, 1f).also {
                    if (it < 1f) animating = true
                }
            } else 1f
            val bounce = overshoot.getInterpolation(progress)
            if (active) {
                dotPaint.color = current
                dotPaint.alpha = 34
                // A faint halo 23dp across at full scale sits behind a solid core that grows from
                // 5dp to 7.5dp.
                canvas.drawCircle(cx(i), cy(i), 23f * density * bounce, dotPaint)
                dotPaint.alpha = 255
                canvas.drawCircle(cx(i), cy(i), (5f + 2.5f * bounce) * density, dotPaint)
            } else {
                dotPaint.color = idleColor
                dotPaint.alpha = 255
                canvas.drawCircle(cx(i), cy(i), 5f * density, dotPaint)
            }
        }
        // Redraws keep being requested only while some dot is still within its 260 ms animation.
        if (animating) postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        // A clear posted by `mark` would otherwise still run after the view leaves the window.
        removeCallbacks(clearRunnable)
        super.onDetachedFromWindow()
    }
}
