/*
 * Draws a 3×3 pattern-lock glyph: one stroked path through a fixed route of cells, then nine dots
 * coloured by whether the route visits them.
 */
package ir.zentelin.app.lock

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * آیکون الگو: شبکهٔ ۳×۳؛ مسیر و گره‌های روی مسیر با رنگ اصلی، بقیهٔ گره‌ها با رنگ کم‌رنگ.
 */
class PatternIcon(
    private val color: Int,
    private val idle: Int,
    private val stroke: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = stroke
        this.color = this@PatternIcon.color
    }
    /**
     * Cells are numbered row by row from 0 at top-left, so this route goes down from top-left to
     * middle-left, across the middle row, then down to bottom-right.
     */
    private val route = listOf(0, 3, 4, 5, 8)
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val size = min(b.width(), b.height()).toFloat()
        // Dots are one step apart around the centre; for 100×100 bounds the step is 36, which puts
        // the columns at x = 14, 50 and 86.
        val step = size * 0.36f
        val x0 = b.exactCenterX() - step
        val y0 = b.exactCenterY() - step
        fun px(cell: Int) = x0 + (cell % 3) * step
        fun py(cell: Int) = y0 + (cell / 3) * step

        // The Path field is reused, so it must be cleared on each draw or old segments would pile
        // up.
        path.reset()
        route.forEachIndexed { i, cell ->
            if (i == 0) path.moveTo(px(cell), py(cell)) else path.lineTo(px(cell), py(cell))
        }
        canvas.drawPath(path, line)

        // Dots are drawn after the line so they cover its joints.
        for (cell in 0 until 9) {
            paint.color = if (cell in route) color else idle
            canvas.drawCircle(px(cell), py(cell), size * 0.075f, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        line.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        line.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
