/*
 * Draws a round avatar: with a photo, the circle is filled through a bitmap shader whose matrix
 * center-crops the image; without one, a filled circle shows the initial when it is a letter, or a
 * tinted user icon otherwise. A border ring is drawn last either way, and colors given to tone()
 * override the Palette defaults.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View

import ir.zentelin.app.R

import kotlin.math.max

/**
 * The user avatar is a round image when a photo is set,
 * otherwise a soft circle carrying the initial (or a person glyph) in the
 * theme's avatar tone.
 */
class AvatarView(context: Context) : View(context) {
    private val shaderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Fonts.get(context, W.BLACK)
    }
    private var bitmap: Bitmap? = null
    private var initial: String = ""
    /**
     * Null until tone() is called; onDraw then falls back to a Palette color for each of the
     * three.
     */
    private var tones: Triple<Int, Int, Int>? = null // soft fill, letter, border
    private val matrix = Matrix()
    private var glyph: Drawable? = null

    /** fill / letter / border tones for the surrounding surface. */
    fun tone(fill: Int, letter: Int, ring: Int) {
        tones = Triple(fill, letter, ring); invalidate()
    }

    fun set(name: String, photo: Bitmap?) {
        // A blank name leaves the initial empty, so onDraw shows the icon instead of a letter.
        initial = name.trim().take(1)
        bitmap = photo
        // Set before updateShader(), which only changes the matrix of the shader already on the
        // paint; a null photo clears it.
        shaderPaint.shader = photo?.let {
            BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = updateShader()

    private fun updateShader() {
        val bmp = bitmap ?: return
        val side = minOf(width, height).toFloat()
        // Before layout the size is 0, so this returns early; onSizeChanged runs it again once the
        // size is known.
        if (side <= 0f) return
        // Center-crop the shorter edge, like CSS object-fit: cover.
        val scale = side / minOf(bmp.width, bmp.height)
        matrix.reset(); matrix.setScale(scale, scale)
        matrix.postTranslate(
            (width - bmp.width * scale) / 2f,
            (height - bmp.height * scale) / 2f
        )
        shaderPaint.shader?.setLocalMatrix(matrix)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(width, height) / 2f
        if (bitmap != null) {
            canvas.drawCircle(cx, cy, r, shaderPaint)
        } else {
            fill.color = tones?.first ?: Palette.soft
            canvas.drawCircle(cx, cy, r, fill)
            val letterColor = tones?.second ?: Palette.primary
            val first = initial.firstOrNull()
            if (first != null && first.isLetter()) {
                letter.color = letterColor
                letter.textSize = r * 0.82f
                // ascent is negative, so this centres the text's vertical extent on cy: ascent -30
                // and descent 8 put the baseline 11 px below cy.
                val baseline = cy - (letter.descent() + letter.ascent()) / 2f
                canvas.drawText(initial, cx, baseline, letter)
            } else {
                // mutate() keeps the tint off other users of this drawable, and the result is
                // cached for later draws.
                val d = glyph ?: context.getDrawable(R.drawable.ic_user)!!.mutate()
                    .also { glyph = it }
                val s = (r * 0.52f).toInt()
                d.setTint(letterColor)
                d.setBounds((cx - s).toInt(), (cy - s).toInt(), (cx + s).toInt(), (cy + s).toInt())
                d.draw(canvas)
            }
        }
        ring.color = tones?.third ?: Palette.line
        ring.strokeWidth = max(1f, resources.displayMetrics.density)
        // Inset by half the stroke so the ring stays inside the radius; the width is the display
        // density, at least 1 px.
        canvas.drawCircle(cx, cy, r - ring.strokeWidth / 2f, ring)
    }
}
