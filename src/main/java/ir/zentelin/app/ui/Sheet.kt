package ir.zentelin.app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Bottom sheet over the activity: a dimmed window with a panel at its bottom. Callers add their
 * views to body and call show(); a tap on the dimmed area dismisses it.
 */
open class Sheet(activity: Activity) : Dialog(activity) {
    val body: LinearLayout = activity.column()
    val panel: LinearLayout = activity.column().apply {
        background = top(Palette.surface, activity.dpf(28f))
        setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(24))
        isClickable = true
        // The grip at the top of the panel.
        addView(View(activity).apply { background = rounded(activity.dpf(2f), Palette.lineStrong) },
            lp(activity.dp(36), activity.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = activity.dp(14) })
        addView(body, lp())
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(FrameLayout(activity).apply {
            setOnClickListener { dismiss() }
            addView(panel, frame(MATCH, WRAP, Gravity.BOTTOM))
        })
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(MATCH, MATCH)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.45f)
        }
    }

    /** Title and an optional line under it, at the top of body. */
    fun header(title: String, sub: String? = null): Sheet {
        val c = context
        body.addView(c.label(title, 17f, Palette.text, W.BOLD), lp())
        if (sub != null) body.addView(c.label(sub, 13f, Palette.muted), lp().margins(top = c.dp(8)))
        return this
    }

    /** A see-through panel, for sheets shown over busy content. */
    fun glass() {
        panel.background = top(Palette.withAlpha(Palette.surface, 0.94f), context.dpf(28f))
    }

    private fun top(fill: Int, r: Float) = GradientDrawable().apply {
        cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        setColor(fill)
    }
}
