/*
 * Implements a swipe-to-commit call key as a custom View. Touch events turn the finger's distance
 * from touch-down into a drag fraction, which onDraw renders as a halo. Releasing at full drag
 * runs commit; anything else runs springBack, which animates the fraction back to zero. The done
 * flag, set only by commit or lock, is shared state that makes all later touches, commits and
 * locks do nothing.
 */
package ir.zentelin.app.call

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import ir.zentelin.app.R
import ir.zentelin.app.ui.dpf
import kotlin.math.hypot

/**
 * One of the two big keys on the incoming-call screen: answer or
 * decline.
 *
 * A swipe, not a tap: the key is dragged past the commit distance
 * (in any direction) and released. Releasing short of it springs
 * the key back.
 *
 * While dragged, a halo in the key's colour grows with the drag.
 * Once either key resolves, both are frozen with [lock].
 */
class CallKey(
    context: Context,
    private val answer: Boolean,
    private val onCommit: () -> Unit,
) : View(context) {

    /**
     * Chosen once from answer; it tints both the core fill and the halo.
     */
    private val color = if (answer) ANSWER else DECLINE

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dpf(1.5f)
    }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icon = context.getDrawable(
        if (answer) R.drawable.ic_call else R.drawable.ic_call_end
    )!!.mutate().apply { setTint(Color.WHITE) }

    /**
     * Distance in pixels at which drag reaches 1.
     */
    private val commitPx = context.dpf(COMMIT_DP)
    /**
     * Moves no farther than the system touch slop leave drag untouched, so a plain tap shows no
     * halo.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var drag = 0f        // 0 at rest → 1 committed
    /**
     * Set by commit or lock; once true, touches are swallowed and the halo is no longer drawn.
     */
    private var done = false
    private var armed = false  // crossed commit since touch-down; re-arms after drop below 1.0
    /**
     * Kept so a new touch, commit or lock can cancel a running spring-back before it overwrites
     * drag.
     */
    private var settle: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
        contentDescription = if (answer) "پاسخ" else "رد تماس"
    }

    private fun commit() {
        // The guard makes onCommit run at most once, even if a click follows a swipe release.
        if (done) return
        done = true
        // Cancelling the spring-back first stops it from lowering drag after the key has
        // committed.
        settle?.cancel()
        drag = 1f
        invalidate()
        // CONFIRM exists only from API 30, so older devices fall back to LONG_PRESS.
        performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.LONG_PRESS
        )
        animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
        onCommit()
    }

    /** Freezes the key once either key has resolved. */
    fun lock() {
        // On the key that already committed this returns at once, so it keeps its enlarged look;
        // the other key is reset and faded to 35% alpha.
        if (done) return
        done = true
        settle?.cancel()
        drag = 0f
        invalidate()
        animate().alpha(0.35f).scaleX(1f).scaleY(1f).setDuration(180).start()
    }

    private fun springBack() {
        settle?.cancel()
        // With nothing to unwind, only the touch-down enlargement is undone.
        if (drag <= 0f) {
            animate().scaleX(1f).scaleY(1f).setDuration(140)
                .setInterpolator(DecelerateInterpolator()).start()
            return
        }
        // Animates drag from its current value to 0 over 220 ms, redrawing each frame so the halo
        // shrinks smoothly.
        settle = ValueAnimator.ofFloat(drag, 0f).apply {
            duration = 220
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                drag = it.animatedValue as Float
                invalidate()
            }
            start()
        }
        animate().scaleX(1f).scaleY(1f).setDuration(160)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    private fun setDrag(dist: Float) {
        // Distance is measured against the commit threshold.
        val d = (dist / commitPx).coerceIn(0f, 1f)
        // Skipping unchanged values avoids a redundant redraw.
        if (d == drag) return
        drag = d
        val was = armed
        // The tick fires only when drag rises to 1; dropping back below re-arms it, so crossing
        // again ticks again.
        if (!was && d >= 1f) {
            armed = true
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        } else if (was && d < 1f) {
            armed = false
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Events are still consumed, so nothing underneath reacts to them.
        if (done) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                settle?.cancel()
                // Raw screen coordinates do not depend on the view's own scaling.
                downX = event.rawX
                downY = event.rawY
                armed = false
                setDrag(0f)
                // Keeps the parent from intercepting the drag partway through.
                parent?.requestDisallowInterceptTouchEvent(true)
                animate().scaleX(1.04f).scaleY(1.04f).setDuration(100).start()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.rawX - downX).toDouble()
                val dy = (event.rawY - downY).toDouble()
                val dist = hypot(dx, dy).toFloat()
                if (dist > slop) setDrag(dist)
            }
            MotionEvent.ACTION_UP -> {
                // Only a drag that reached 1 on the last move commits; a shorter release springs
                // back.
                if (drag >= 1f) commit() else springBack()
            }
            // A cancelled gesture never commits.
            MotionEvent.ACTION_CANCEL -> springBack()
        }
        return true
    }

    override fun performClick(): Boolean {
        // A click (e.g. from accessibility) commits directly.
        commit()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The core sits 10 units inside half the smaller side, leaving room for the ring and the
        // halo.
        val max = minOf(width, height) / 2f
        val coreR = max - context.dpf(10f)

        // Halo that grows with the drag.
        if (drag > 0f && !done) {
            // The halo extends 3 to 9 units past the core as drag grows, but never past max minus
            // 1 pixel.
            val haloR = (context.dpf(drag * 6f + 3f) + coreR).coerceAtMost(max - 1f)
            // For example, drag 0.5 gives alpha 18 and drag 1 gives 28, so the 32 cap is never
            // reached here.
            val alpha = (drag * 20f + 8f).toInt().coerceIn(0, 32)
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            // Full alpha up to half the radius, 30% at 80%, then transparent at the edge; the core
            // covers the inner part, so only the outer band shows.
            halo.shader = RadialGradient(
                cx, cy, haloR,
                intArrayOf(
                    Color.argb(alpha, red, green, blue),
                    Color.argb((alpha * 0.3f).toInt(), red, green, blue),
                    0,
                ),
                floatArrayOf(0.5f, 0.8f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(cx, cy, haloR, halo)
            // Cleared so the shared paint does not keep the gradient.
            halo.shader = null
        }

        // Faint outer ring.
        ring.color = Color.argb(70, 255, 255, 255)
        canvas.drawCircle(cx, cy, context.dpf(3f) + coreR, ring)

        // Core.
        fill.color = color
        canvas.drawCircle(cx, cy, coreR, fill)

        // The glyph, centred on the core.
        val half = (coreR * 0.42f).toInt().toFloat()
        icon.setBounds(
            (cx - half).toInt(), (cy - half).toInt(),
            (cx + half).toInt(), (cy + half).toInt(),
        )
        icon.draw(canvas)
    }

    companion object {
        private const val COMMIT_DP = 48f
        private val ANSWER = Color.parseColor("#1FAE63")
        private val DECLINE = Color.parseColor("#E5453D")
    }
}
