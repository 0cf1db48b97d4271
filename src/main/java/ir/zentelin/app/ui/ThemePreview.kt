/*
 * Draws a miniature mock screen using fixed day and night colour sets, so it ignores the app's
 * current theme except for the border colour. onDraw clips to a rounded rectangle, paints one
 * mock, or both halves each under its own clip, through mock, then strokes the border. Setting
 * chosen invalidates, so a selection change redraws at once with a thicker primary-coloured
 * border.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * بندانگشتیِ تم برای صفحهٔ تنظیمات:
 * نوار بالا، دکمهٔ اصلی با رنگ برند، ۲ ردیف + نقطهٔ وضعیت.
 *  - light=true  → روز
 *  - light=false → شب
 *  - light=null  → هر دو، نیمهٔ راست روز و نیمهٔ چپ شب
 * تم برنامه تغییر نمی‌کند؛ فقط رنگ‌های نقاشی عوض می‌شوند.
 */
class ThemePreview(context: Context, private val light: Boolean?) : View(context) {

    var chosen = false
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clip = Path()

    /**
     * One colour set for the mock: background, divider, title, faint rows and the brand button.
     */
    private class Tones(val bg: Int, val line: Int, val text: Int, val faint: Int, val brand: Int)

    private val day = Tones(
        c("#F7F7F5"), c("#E8E7E2"), c("#13162B"), c("#C9CAD2"), c("#2A4BDB"),
    )
    private val night = Tones(
        c("#0C0E14"), c("#232733"), c("#ECEEF4"), c("#3A3F4E"), c("#5B7BFF"),
    )

    private fun c(hex: String) = Color.parseColor(hex)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = context.dpf(14f)
        // The stroke is 1.6dp when chosen and 1dp otherwise.
        val s = context.dpf(if (chosen) 1.6f else 1f)

        // The rectangle is inset by half the stroke so the border stays fully inside the view.
        rect.set(s / 2, s / 2, w - s / 2, h - s / 2)
        clip.reset()
        clip.addRoundRect(rect, r, r, Path.Direction.CW)

        canvas.save()
        canvas.clipPath(clip)
        when (light) {
            true -> mock(canvas, day)
            false -> mock(canvas, night)
            null -> {
                // Right half gets day, left half gets night; each half has its own save/restore so
                // its clip does not leak into the other.
                canvas.save(); canvas.clipRect(w / 2f, 0f, w, h); mock(canvas, day); canvas.restore()
                canvas.save(); canvas.clipRect(0f, 0f, w / 2f, h); mock(canvas, night); canvas.restore()
            }
        }
        // Restoring here removes the rounded clip before the border is stroked.
        canvas.restore()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = s
        paint.color = if (chosen) Palette.primary else Palette.line
        canvas.drawRoundRect(rect, r, r, paint)
        // The paint is shared with mock, so it is left in fill style after the border.
        paint.style = Paint.Style.FILL
    }

    private fun mock(canvas: Canvas, t: Tones) {
        // All mock geometry is in raw density multiples, e.g. pad is 10dp.
        val d = context.resources.displayMetrics.density
        val w = width.toFloat()
        val pad = 10 * d
        paint.style = Paint.Style.FILL
        paint.color = t.bg
        canvas.drawRect(0f, 0f, w, height.toFloat(), paint)

        // نوار عنوان
        paint.color = t.text
        // The title bar is right-aligned: 38% of the width, ending pad from the right edge,
        // between 12dp and 16dp from the top.
        canvas.drawRoundRect(
            RectF(w - pad - w * 0.38f, 12 * d, w - pad, 16 * d), 2 * d, 2 * d, paint,
        )

        // دو ردیف + نقطهٔ وضعیت
        repeat(2) { i ->
            val y = (28 + i * 16) * d
            paint.color = t.faint
            // The status dot, 4dp in radius, is drawn at the right end of each row, with the row
            // bar ending 12dp from the right padding.
            canvas.drawCircle(w - pad - 4 * d, y, 4 * d, paint)
            canvas.drawRoundRect(
                RectF(w - pad - 12 * d - w * 0.42f, y - 1.5f * d, w - pad - 12 * d, y + 1.5f * d),
                1.5f * d, 1.5f * d, paint,
            )
            // Only the first row gets a divider line, 8dp below it.
            if (i == 0) {
                paint.color = t.line
                canvas.drawRect(pad, y + 8 * d, w - pad - 12 * d, y + 8 * d + 0.75f * d, paint)
            }
        }

        // دکمهٔ اصلی
        paint.color = t.brand
        // The button is a full-width bar 7dp tall, ending pad above the bottom edge.
        val by = height - pad
        canvas.drawRoundRect(RectF(pad, by - 7 * d, w - pad, by), 3.5f * d, 3.5f * d, paint)
    }
}
