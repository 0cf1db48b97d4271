/*
 * Draws a viewfinder over whatever lies beneath this view. Every onDraw recomputes the window from
 * the current size, dims the surround and strokes the corner ticks. While done is false, it also
 * draws a time-driven scan line and requests the next frame. success() ends that loop just by
 * setting done and invalidating, and it recolours the tick paint that each frame reads.
 */
package ir.zentelin.app.scan

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

import ir.zentelin.app.ui.Palette

/**
 * Viewfinder graphics over the live preview: four corner ticks framing a
 * rounded window, a dimmed surround, and a scan line gliding up and down.
 * On success the ticks take the success colour and the line stops.
 */
class ScanOverlay(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    private var done = false

    private val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x8C000000.toInt() }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = density * 3.5f
        strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)

    private val box = RectF()
    private val path = Path()
    private val start = SystemClock.uptimeMillis()

    fun success() {
        done = true
        corner.color = Palette.success
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Side is 68% of the shorter dimension, e.g. 1080×1920 px gives 734.4 px, and the window
        // sits 24 dp above centre.
        val size = minOf(width, height) * 0.68f
        val cx = width / 2f
        val cy = height / 2f - 24 * density
        box.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2)
        val radius = 28 * density

        // Dim everything outside the window (even-odd rule punches the hole).
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addRoundRect(box, radius, radius, Path.Direction.CW)
        canvas.drawPath(path, scrim)

        // Four corner ticks.
        val len = 30 * density
        // sx and sy point each tick inward from its corner, so top-left uses +1,+1 and
        // bottom-right -1,-1.
        cornerPath(radius, len, canvas, this, box.left, box.top, 1f, 1f)
        cornerPath(radius, len, canvas, this, box.right, box.top, -1f, 1f)
        cornerPath(radius, len, canvas, this, box.left, box.bottom, 1f, -1f)
        cornerPath(radius, len, canvas, this, box.right, box.bottom, -1f, -1f)

        // Gliding scan line (stopped once a code lands).
        if (!done) {
            // Phase within a 2400 ms cycle measured from construction; eased turns it into a
            // triangle wave (t of 0.25 and 0.75 both give 0.5), so the line sweeps down for 1.2 s
            // and back up, between 12% and 88% of the window height.
            val t = ((SystemClock.uptimeMillis() - start) % 2400) / 2400f
            val eased = if (t < 0.5f) t * 2 else 2 - t * 2
            val y = box.top + size * (0.12f + eased * 0.76f)
            val inset = 22 * density
            line.shader = LinearGradient(
                box.left + inset, y, box.right - inset, y,
                intArrayOf(0, Palette.primary, 0), null, Shader.TileMode.CLAMP,
            )
            line.strokeWidth = 2f * density
            canvas.drawLine(box.left + inset, y, box.right - inset, y, line)
            // Schedules the next frame; without it the line would be drawn once and freeze.
            postInvalidateOnAnimation()
        }
    }

    private fun cornerPath(
        radius: Float, len: Float, canvas: Canvas, overlay: ScanOverlay,
        x: Float, y: Float, sx: Float, sy: Float,
    ) {
        val path = Path()
        // Starts len + radius along the vertical edge and runs to where the window's rounding
        // begins. It then curves through the corner point as quadratic control and runs out len +
        // radius along the horizontal edge.
        path.moveTo(x, y + sy * (len + radius))
        path.lineTo(x, y + sy * radius)
        path.quadTo(x, y, x + sx * radius, y)
        path.lineTo(x + sx * (len + radius), y)
        canvas.drawPath(path, overlay.corner)
    }
}
