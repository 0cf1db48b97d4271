/*
 * Draws a fingerprint glyph as five open concentric arcs, scaled to the smaller side of its
 * bounds, with one stroke paint reused for every arc.
 */
package ir.zentelin.app.lock

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * آیکون اثر انگشت: پنج کمانِ هم‌مرکز با رنگ و ضخامتِ داده‌شده.
 */
class FingerprintIcon(
    private val color: Int,
    private val stroke: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = stroke
        this.color = this@FingerprintIcon.color
    }
    private val oval = RectF()

    // (شعاع/اندازه، شروع، مسافت) — نقطهٔ صفرِ درجه‌ها سمت راست (سوی محور x).
    private val arcs = listOf(
        Triple(0.07f, 150f, 300f),
        Triple(0.17f, 185f, 250f),
        Triple(0.27f, 165f, 215f),
        Triple(0.37f, 195f, 165f),
        Triple(0.47f, 215f, 110f),
    )

    override fun draw(canvas: Canvas) {
        val b = bounds
        val size = min(b.width(), b.height()).toFloat()
        val cx = b.exactCenterX()
        // The common centre sits 8% of size below the bounds centre; for 100×100 bounds it is (50,
        // 58), so the outer arc of radius 47 reaches up to y = 11.
        val cy = b.exactCenterY() + size * 0.08f
        for (arc in arcs) {
            val r = size * arc.first
            oval.set(cx - r, cy - r, cx + r, cy + r)
            // Passing false for useCenter keeps each arc an open stroke; angles grow clockwise, so
            // the outermost arc spans 215° to 325° across the top.
            canvas.drawArc(oval, arc.second, arc.third, false, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
