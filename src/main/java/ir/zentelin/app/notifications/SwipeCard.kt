/*
 * Builds a swipeable row: the given card view sits on top of two delete buttons, one at each edge,
 * and the card's horizontal translation decides which button shows and how fully. Touches flow
 * from onInterceptTouchEvent, which records the down point and claims the gesture through begin,
 * to onTouchEvent, which feeds drag until settle picks a resting offset and settleTo animates
 * there. sync is the one place that maps card.translationX to button visibility, alpha, scale and
 * clipping, so the drag and settle paths both call it. leave is terminal: once its flag is set,
 * touches are swallowed, settleTo does nothing and button clicks stop reaching onDelete.
 */
package ir.zentelin.app.notifications

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import ir.zentelin.app.R
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import kotlin.math.abs
import kotlin.math.sign

/**
 * One card in a swipe-to-reveal stack: drag sideways to expose a delete button
 * on that side. On release a fling toward the open side, or a pull past part of
 * the reveal width, settles the card open; otherwise it closes.
 *
 * Drag is detected only once the horizontal movement exceeds the touch slop
 * and clearly dominates the vertical movement; until then
 * [onInterceptTouchEvent] only observes and never intercepts.
 */
class SwipeCard(context: Context, val card: View, gap: Int) : FrameLayout(context) {

    /**
     * Minimum horizontal travel in pixels before a move can count as a drag.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val fling = context.dpf(450f) // fling velocity threshold
    private val reveal = context.dp(78).toFloat() // open translation of the card
    /**
     * Called at the end of each settle animation, with open true when the target offset was
     * nonzero.
     */
    var onState: ((card: SwipeCard, open: Boolean) -> Unit)? = null
    var onDelete: (() -> Unit)? = null
    var onDragStart: ((card: SwipeCard) -> Unit)? = null

    private val leftButton = deleteButton()
    private val rightButton = deleteButton()

    /**
     * Obtained fresh on each ACTION_DOWN and recycled and cleared in release, so it is null
     * outside a gesture.
     */
    private var tracker: VelocityTracker? = null
    /** A real drag is in progress and owns the gesture. */
    private var dragging = false
    // While true, touches are swallowed and the card no longer settles.
    private var leaving = false
    /**
     * Gesture origin in this view's coordinates; begin moves downX to the point where the drag was
     * recognised.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Card offset when the drag began, so a drag can resume from an open card instead of snapping
     * back to zero.
     */
    private var startTx = 0f

    init {
        // Bottom padding spaces stacked cards apart; the buttons fill the full height, including
        // this gap.
        setPadding(0, 0, 0, gap)
        // Buttons stay below the card so they appear only as it is pulled.
        addView(leftButton, frame(context.dp(DELETE_WIDTH), MATCH_PARENT, Gravity.LEFT))
        addView(rightButton, frame(context.dp(DELETE_WIDTH), MATCH_PARENT, Gravity.RIGHT))
        addView(card, frame(MATCH_PARENT, WRAP_CONTENT))
        // At rest the translation is 0, so this hides both buttons and enables clipping from the
        // start.
        sync()
    }

    /**
     * Reads true for any nonzero offset, including partway through a settle animation.
     */
    val isOpen get() = card.translationX != 0f

    private fun deleteButton() = context.column(Gravity.CENTER).apply {
        val radius = context.dpf(20f)
        background = context.pressable(rounded(radius, Palette.danger), radius)
        isClickable = true
        contentDescription = "حذف پیام"
        addView(context.icon(R.drawable.ic_trash, Palette.onPrimary, 20))
        addView(
            context.label(
                "حذف",
                11f,
                Palette.onPrimary,
                W.BOLD,
                Gravity.CENTER,
                1.2f,
            ),
            lp(WRAP_CONTENT).margins(context.dp(6)),
        )
        // Clicks arriving after leave has started are ignored, so a card is deleted at most once
        // through these buttons.
        setOnClickListener { if (!leaving) onDelete?.invoke() }
    }

    /**
     * Compares raw screen coordinates against this view's on-screen bounds, with the left and top
     * edges included and the right and bottom edges excluded.
     */
    fun hit(rawX: Float, rawY: Float): Boolean {
        val xy = IntArray(2)
        getLocationOnScreen(xy)
        return rawX >= xy[0] && rawX < xy[0] + width && rawY >= xy[1] && rawY < xy[1] + height
    }

    fun close() = settleTo(0f)

    /**
     * Animates the card out, then runs [end]. Only the first call has effect.
     */
    fun leave(end: () -> Unit) {
        if (leaving) return
        leaving = true
        // An open card keeps moving toward the side it is already on; a card at rest exits left in
        // RTL layouts and right otherwise.
        val direction = when {
            card.translationX != 0f -> sign(card.translationX)
            layoutDirection == View.LAYOUT_DIRECTION_RTL -> -1f
            else -> 1f
        }
        // Lets the card draw outside this view's bounds while it slides off.
        clipChildren = false
        for (button in listOf(leftButton, rightButton)) {
            button.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(160).start()
        }
        // Stops any settle animation still in progress before the exit animation starts.
        card.animate()
            .cancel()
        // Travel of width plus 24dp puts the card fully past the edge; the null update listener
        // removes the sync callback set by settleTo.
        card.animate()
            .translationX(direction * (width + context.dp(24)))
            .alpha(0f)
            .setDuration(220)
            .setInterpolator(DecelerateInterpolator(1.4f))
            .setUpdateListener(null)
            .withEndAction {
                // The card is hidden before end runs, so the space it took is collapsed by the
                // time the caller acts.
                card.visibility = View.GONE
                end()
            }
            .start()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Returning true claims every touch during the exit, so children receive nothing.
        if (leaving) return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                dragging = false
                tracker?.recycle()
                tracker = VelocityTracker.obtain().apply { addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                val dx = e.x - downX
                val dy = e.y - downY
                // The 1.3 ratio demands a clearly horizontal move; for example, dx of 20 with dy
                // of 16 fails because 20 is not greater than 20.8.
                if (abs(dx) > slop && abs(dx) > abs(dy) * 1.3f) {
                    begin(e.x)
                    return true
                }
            }
            // If no drag started, the tracker is freed here, because onTouchEvent never sees these
            // events.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release()
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!dragging) return false
        tracker?.addMovement(e)
        when (e.actionMasked) {
            // The card follows the finger relative to where the drag began, offset from its
            // starting translation.
            MotionEvent.ACTION_MOVE -> drag(startTx + e.x - downX)
            MotionEvent.ACTION_UP -> {
                val velocity = tracker?.run {
                    // Units of 1000 give pixels per second, which matches the fling threshold
                    // built by dpf.
                    computeCurrentVelocity(1000)
                    xVelocity
                } ?: 0f
                settle(velocity)
            }
            MotionEvent.ACTION_CANCEL -> settle(0f)
        }
        return true
    }

    private fun begin(x: Float) {
        dragging = true
        // Restarting from the recognition point avoids a jump equal to the slop already travelled.
        downX = x
        card.animate().cancel()
        startTx = card.translationX
        // Clears the pressed highlight the card may have shown before the drag took over.
        card.isPressed = false
        // The drag owns the gesture from here on.
        parent?.requestDisallowInterceptTouchEvent(true)
        onDragStart?.invoke(this)
    }

    private fun drag(raw: Float) {
        val distance = abs(raw)
        // Beyond the reveal width, movement is damped to a quarter; with a reveal of 78dp, a raw
        // offset of 118dp gives 78 + 40 × 0.25 = 88dp, keeping its sign.
        card.translationX = if (distance <= reveal) {
            raw
        } else {
            sign(raw) * (reveal + (distance - reveal) * 0.25f)
        }
        sync()
    }

    private fun settle(velocity: Float) {
        release()
        val current = card.translationX
        // A fast fling opens only when it points the same way as the current offset, so a fling
        // back toward the centre closes the card.
        val intended = if (abs(velocity) > fling) {
            current != 0f && sign(velocity) == sign(current)
        } else {
            // A slow release opens when the card is past 45% of the reveal width, about 35.1dp
            // with the 78dp reveal.
            abs(current) > reveal * 0.45f
        }
        // When nothing was pulled, current is 0, intended is false and the card settles closed.
        settleTo(if (intended) sign(current) * reveal else 0f)
    }

    private fun release() {
        dragging = false
        tracker?.recycle()
        tracker = null
    }

    private fun settleTo(target: Float) {
        // A leaving card is no longer settled.
        if (leaving) return
        card.animate().cancel()
        card.animate()
            .translationX(target)
            .setDuration(240)
            .setInterpolator(DecelerateInterpolator(1.8f))
            .setUpdateListener { sync() }
            .withEndAction {
                sync()
                onState?.invoke(this, target != 0f)
            }
            .start()
    }

    private fun sync() {
        val motion = card.translationX
        // Children are clipped only while the card is at rest.
        val rest = motion == 0f
        // clipChildren is assigned only when its value actually changes.
        if (clipChildren == !rest) clipChildren = rest
        // Progress runs from 0 at rest to 1 at full reveal and is clamped, so rubber-band
        // overshoot never goes above 1.
        val progress = (abs(motion) / reveal).coerceIn(0f, 1f)
        // A positive offset moves the card right and exposes the left button; a negative offset
        // exposes the right one.
        show(leftButton, if (motion > 0f) progress else 0f)
        show(rightButton, if (motion < 0f) progress else 0f)
    }

    private fun show(button: View, progress: Float) {
        button.visibility = if (progress > 0f) View.VISIBLE else View.INVISIBLE
        button.alpha = progress
        // Scale grows from 0.65 at rest to 1.0 when fully revealed; at progress 0.5 it is 0.825.
        val scale = 0.65f + progress * 0.35f
        button.scaleX = scale
        button.scaleY = scale
    }

    companion object {
        const val DELETE_WIDTH = 68
    }
}
