/*
 * Shows a vertical, endlessly wrapping wheel of count labels and reports which label index sits at
 * its centre. Touches go through a GestureDetector that moves the fractional position pos during
 * drags. Flings, taps and finger lifts go to settle, which animates pos to a whole number. Every
 * change of pos runs notifyIfChanged, which fires onChange only when the wrapped index differs.
 * onDraw reads pos to place and fade the labels around the centre band.
 */
package ir.zentelin.app.calendar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.dpf
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Drum-roll the user spins with a finger; the passing centre value is the
 * selection. `count` items addressed `0..count-1`, the drum never runs out at
 * the edges.
 */
class WheelView(context: Context, private val count: Int,
                private val label: (Int) -> String) : View(context) {

    var value = 0; private set
    var onChange: ((Int) -> Unit)? = null

    private val itemH = context.dpf(44f)
    private val visible = 5
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; textSize = context.dpf(22f)
        typeface = Fonts.get(context, W.BOLD)
    }
    private val band = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Unbounded; whole numbers are resting points and idx wraps them, so pos 13 with count 12
     * shows item 1.
     */
    private var pos = 0f // live fractional position
    private var anim: ValueAnimator? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true here is what lets the detector deliver the scroll and fling that
            // follow, and the parent is kept from stealing the vertical drag.
            anim?.cancel(); parent?.requestDisallowInterceptTouchEvent(true); return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            pos += (dy / itemH); notifyIfChanged(); invalidate(); return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // An upward flick gives negative vy, which pushes the target to higher positions; 0.22
            // scales how far it carries.
            settle(pos - vy / itemH * 0.22f); return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A tap two rows below the centre gives steps 2 and spins two items forward.
            val steps = ((e.y - height / 2f) / itemH).roundToInt()
            if (steps != 0) settle(pos + steps); return true
        }
    })

    init { isClickable = true }

    private fun idx(p: Float): Int {
        // Wraps negatives too: with count 12, p -1.4 rounds to -1, which gives 11.
        val r = p.roundToInt(); return ((r % count) + count) % count
    }

    private fun notifyIfChanged() {
        val i = idx(pos); if (i != value) { value = i; onChange?.invoke(i) }
    }

    private fun settle(to: Float) {
        anim?.cancel()
        val target = to.roundToInt().toFloat()
        anim = ValueAnimator.ofFloat(pos, target).apply {
            // 180 ms plus 90 ms per item of travel, capped at six items: 3 items take 450 ms, and
            // any longer spin takes 720 ms.
            duration = (180 + 90 * min(abs(target - pos), 6f)).toLong()
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { pos = it.animatedValue as Float; notifyIfChanged(); invalidate() }
            start()
        }
    }

    /**
     * Clamps rather than wraps, and does not fire onChange.
     */
    fun set(v: Int) { anim?.cancel(); value = v.coerceIn(0, count - 1); pos = value.toFloat(); invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (itemH * visible).toInt())

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        // Checked after the detector, so an animation started by a fling on this lift is kept,
        // while a plain drag release snaps to the nearest item.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
            && (anim == null || anim?.isRunning == false)) settle(pos)
        return handled || super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Centre selection band.
        band.color = Palette.surface2
        canvas.drawRoundRect(context.dpf(6f), cy - itemH / 2, width - context.dpf(6f), cy + itemH / 2,
            context.dpf(14f), context.dpf(14f), band)

        val centerIdx = pos.roundToInt()
        // Draws three items each side, one more than fits, so rows at the edges fill in while
        // scrolling.
        for (offset in -(visible / 2 + 1)..(visible / 2 + 1)) {
            val item = centerIdx + offset
            val frac = item - pos                       // signed distance from centre
            val y = cy + frac * itemH
            val distance = abs(frac)
            text.color = if (distance < 0.5f) Palette.text else Palette.muted
            // Full alpha at centre, 170 one row away, and it bottoms out at 38 from about 2.55
            // rows.
            text.alpha = (255 * (1f - (distance / 3f).coerceAtMost(0.85f))).toInt()
            text.textSize = context.dpf(if (distance < 0.5f) 24f else 20f)
            val wrapped = ((item % count) + count) % count
            canvas.drawText(label(wrapped), cx, y - (text.descent() + text.ascent()) / 2, text)
        }
    }
}
