/*
 * Shows a temporary message bar at the bottom of the activity's content frame: a rounded row with
 * a coloured status dot and the message. Any earlier bar, found by its "snack" tag, is removed
 * first so only one is visible; the new bar slides up and fades in over 180 ms, then after 2600 ms
 * fades out and removes itself from the root.
 */
package ir.zentelin.app.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * نوار اعلان موقت — پایین صفحه، با نقطهٔ رنگی وضعیت و محوشدن خودکار.
 */
object Snack {

    fun show(activity: Activity, message: String, error: Boolean = false, bottomOffset: Int = 0) {
        // If the activity has no content frame, nothing is shown.
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        root.findViewWithTag<View>("snack")?.let { root.removeView(it) }

        val toast = activity.row().apply {
            tag = "snack"
            // Colours are inverted against the page: in day theme the bar uses the text colour as
            // background and the bg colour for its text.
            background = rounded(
                activity.dpf(16f),
                if (Palette.night) Palette.surface2 else Palette.text,
            )
            val p = activity.dp(16)
            val py = activity.dp(13)
            setPadding(p, py, p, py)
        }

        // نقطهٔ رنگی وضعیت پیام (خطا یا موفقیت).
        val dot = View(activity).apply {
            background = oval(if (error) Palette.danger else Palette.success)
        }
        toast.addView(dot, lp(activity.dp(7), activity.dp(7)).margins(0, 0, 0, activity.dp(10)))

        toast.addView(
            activity.label(message, 13f, if (Palette.night) Palette.text else Palette.bg, W.MEDIUM),
            lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )

        toast.alpha = 0f
        // The bar starts 16dp lower and transparent so the entrance animation slides it up into
        // place.
        toast.translationY = activity.dpf(16f)
        root.addView(
            toast,
            frame(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ).also {
                // فاصلهٔ ۱۶ از لبه‌ها، به‌علاوهٔ فاصلهٔ اضافهٔ پایین
                val m = activity.dp(16)
                // bottomOffset is in pixels and only adds to the bottom margin, e.g. an offset of
                // 100 gives a bottom margin of dp(16) + 100.
                it.setMargins(m, 0, m, m + bottomOffset)
            },
        )
        toast.animate().alpha(1f).translationY(0f).setDuration(180).start()

        toast.postDelayed({
            // Removal happens in the end action so the view stays attached until the fade-out
            // finishes.
            toast.animate().alpha(0f).translationY(activity.dpf(10f))
                .setDuration(180).withEndAction { root.removeView(toast) }.start()
        }, 2600)
    }
}
