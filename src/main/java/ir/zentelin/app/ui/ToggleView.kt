/*
 * A two-state switch drawn on canvas: checked holds the state, progress from 0 to 1 drives
 * drawing, and set either jumps progress or animates it over 180 ms. Clicks go through toggle,
 * which flips the state and then calls onChange; calling set alone never calls onChange.
 * Accessibility reports it as a checkable Switch.
 */
package ir.zentelin.app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.Switch

/**
 * تاگل سفارشی:
 *  - اندازهٔ ۴۲×۲۶ dp، با ضامن گرد.
 *  - رنگ زمینه بین lineStrong (خاموش) و primary (روشن) تغییر می‌کند.
 *  - جابه‌جایی ضامن در ۱۸۰ms انیمیت می‌شود و در RTL آینه می‌شود.
 */
class ToggleView(context: Context) : View(context) {

    /**
     * Changed only through set or toggle.
     */
    var checked = false
        private set
    var onChange: ((Boolean) -> Unit)? = null

    private var progress = 0f // 0 = خاموش، 1 = روشن

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * Kept so a new set can cancel a still-running animation.
     */
    private var animator: ValueAnimator? = null
    private val evaluator = ArgbEvaluator()

    init {
        isClickable = true
        isFocusable = true
        layoutParams = LinearLayout.LayoutParams(dp(42), dp(26))
        setOnClickListener { toggle() }
    }

    fun toggle() {
        set(!checked)
        onChange?.invoke(checked)
    }

    /**
     * By default the change animates only when the view is attached; before that progress jumps
     * straight to the target.
     */
    fun set(value: Boolean, animate: Boolean = isAttachedToWindow) {
        checked = value
        animator?.cancel()
        val target = if (value) 1f else 0f
        if (!animate) {
            progress = target
            invalidate()
        } else {
            // The animation starts from the current progress, so reversing mid-way continues from
            // where the knob is.
            animator = ValueAnimator.ofFloat(progress, target).apply {
                duration = 180
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
        refreshDrawableState()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        // Half the height as corner radius makes the track a pill.
        val r = h / 2f

        rect.set(0f, 0f, w, h)
        paint.color = evaluator.evaluate(progress, Palette.lineStrong, Palette.primary) as Int
        canvas.drawRoundRect(rect, r, r, paint)

        val margin = context.dpf(3f)
        // At 26dp height the radius is 13dp, so the knob is 10dp in radius.
        val knob = r - margin
        val leftX = r
        val rightX = w - r
        // Knob centre moves between r and w - r; at 42dp wide that is 13dp to 29dp, so progress
        // 0.5 gives 21dp. In RTL the direction is reversed, starting from the right.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) rightX - (rightX - leftX) * progress
                else leftX + (rightX - leftX) * progress

        // در تم شب و حالت خاموش، ضامن با رنگ muted کشیده می‌شود؛ در بقیهٔ حالت‌ها سفید.
        val hollow = Palette.night && progress < 0.5f
        // The colour flips at the midpoint of the animation, not gradually.
        paint.color = if (hollow) Palette.muted else Color.WHITE
        canvas.drawCircle(x, r, knob, paint)
    }

    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = checked
    }
}
