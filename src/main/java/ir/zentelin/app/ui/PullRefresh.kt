/*
 * Wraps a scrolling view so that a downward drag, begun while that view is at its top, pulls a
 * disc with an arc spinner down from above the top edge. onInterceptTouchEvent decides when the
 * drag takes over the gesture, and onTouchEvent maps finger travel through pullFor into show. On
 * release the code calls either start or retract. The shared flag refreshing blocks new drags
 * until the callback handed to onRefresh runs finish, which retracts the disc.
 */
package ir.zentelin.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Pull-down-to-refresh around [target]. The drag is increasingly resisted as it
 * stretches. Releasing past the threshold settles the disc into place, spins it and
 * calls [onRefresh]; releasing short eases it back.
 */
class PullRefresh(
    context: Context,
    private val target: View,
    private val onRefresh: (done: () -> Unit) -> Unit,
) : FrameLayout(context) {

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var startY = 0f
    private var dragging = false
    /**
     * Set from start until finish; while true, interception is refused so a second pull cannot
     * begin mid-refresh.
     */
    private var refreshing = false
    private var spin: ValueAnimator? = null

    private val discSize = context.dp(36)
    private val rest = context.dp(14).toFloat()
    private val trigger = context.dp(76).toFloat()
    private val maxPull = context.dp(120).toFloat()
    /**
     * Resting offset that puts the 36dp disc plus a 4dp margin just above the layout's top edge,
     * at -40dp.
     */
    private val hidden = -discSize.toFloat() - context.dp(4)

    private val disc = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Palette.surface)
            setStroke(max(1, context.dp(0.75f)), Palette.line)
        }
        elevation = context.dpf(2f)
        translationY = hidden
        alpha = 0f
    }

    private val ring = Ring(context)

    init {
        addView(target, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        disc.addView(ring, frame(context.dp(20), context.dp(20), Gravity.CENTER))
        addView(disc, frame(discSize, discSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (refreshing || !isEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - startY
                // Claims the gesture only for a downward drag while target cannot scroll further
                // up, so normal scrolling of the content is left alone.
                if (!dragging && dy > slop && !target.canScrollVertically(-1)) {
                    dragging = true
                    // Rebasing startY makes the pull begin at zero once the slop is crossed,
                    // instead of jumping by the slop distance.
                    startY = ev.y
                    // Cancelling the fade-out drops its end action, so a spinner still turning
                    // from the last refresh is stopped here.
                    disc.animate().cancel(); spin?.cancel(); spin = null
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> show(pullFor(ev.y - startY))
            MotionEvent.ACTION_UP -> {
                dragging = false
                val travel = pullFor(ev.y - startY)
                // Release is judged on the final finger position, so a pull that crosses the
                // trigger and then comes back short eases back instead of refreshing.
                if (travel >= trigger) start() else retract()
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                retract()
            }
        }
        return true
    }

    /** Rubber band: linear near the start, asymptotically resisted as it stretches. */
    private fun pullFor(dy: Float): Float {
        if (dy <= 0f) return 0f
        // Near zero this is about 0.6 times dy, and it approaches maxPull without reaching it. In
        // dp terms, dy = 200 gives 120 × (1 − 1/2) = 60, and reaching the 76dp trigger needs about
        // 345dp of travel.
        return maxPull * (1f - 1f / (1f + dy * 0.6f / maxPull))
    }

    private fun show(pull: Float) {
        val progress = (pull / trigger).coerceIn(0f, 1f)
        // Capping the ratio at 1.35 lets the disc overshoot rest. It can reach −40 + 54 × 1.35 ≈
        // 33dp, once pull exceeds about 103dp.
        disc.translationY = hidden + (rest - hidden) * (pull / trigger).coerceAtMost(1.35f)
        disc.alpha = progress
        ring.sweep = 300f * progress
        ring.rotation = pull * 1.4f
        ring.dim = progress < 1f
    }

    private fun start() {
        refreshing = true
        ring.sweep = 270f
        ring.dim = false
        // Settle to rest.
        disc.animate().translationY(rest).alpha(1f)
            .setDuration(160).setInterpolator(DecelerateInterpolator()).start()
        // Spinning continues from the rotation the drag left, so the arc does not jump when the
        // animator takes over.
        val startRotation = ring.rotation
        spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { ring.rotation = startRotation + it.animatedValue as Float }
            start()
        }
        performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // The caller must invoke finish when its work completes, or the disc keeps spinning and
        // further pulls stay blocked.
        onRefresh { finish() }
    }

    /** Ends the refresh once [onRefresh] invokes its callback. */
    private fun finish() {
        if (!refreshing) return
        refreshing = false
        retract()
    }

    private fun retract() {
        disc.animate().translationY(hidden).alpha(0f)
            .setDuration(200).setInterpolator(DecelerateInterpolator()).withEndAction {
                // The spinner keeps turning while the disc fades out and is stopped only here.
                // When no refresh ran, spin is null and nothing happens.
                spin?.cancel(); spin = null
            }.start()
    }

    /** An arc spinner whose sweep follows the pull. */
    private class Ring(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = context.dpf(2f)
            strokeCap = Paint.Cap.ROUND
            color = Palette.primary
        }
        private val box = RectF()
        var sweep = 0f
            set(value) { field = value; invalidate() }
        var dim = true
            set(value) { field = value; invalidate() }

        override fun onDraw(canvas: Canvas) {
            val inset = paint.strokeWidth / 2f
            box.set(inset, inset, width - inset, height - inset)
            paint.alpha = if (dim) 140 else 255
            // Start angle −90 is the top of the circle, and the arc grows clockwise by sweep
            // degrees.
            canvas.drawArc(box, -90f, sweep, false, paint)
        }
    }
}
