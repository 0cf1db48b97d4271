/*
 * Two small view helpers: tag builds a compact pill with an icon and a one-line label on a faint
 * tint of the given colour, and rise gives a view a staggered fade-and-slide entrance keyed by its
 * position in a list.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

/** برچسبِ ریز حالت. */
fun Context.tag(icon: Int, text: CharSequence, color: Int, textColor: Int = color): LinearLayout =
    row().apply {
        // The tint is stronger at night (13% alpha) than by day (7%).
        background = rounded(dpf(7f), Palette.withAlpha(color, if (Palette.night) 0.13f else 0.07f))
        setPadding(dp(6), dp(3), dp(7), dp(3))
        addView(this@tag.icon(icon, color, 11))
        addView(
            this@tag.label(text, 11f, textColor, W.MEDIUM, lineSpacing = 1.2f).apply { maxLines = 1 },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(0, 0, dp(4), 0),
        )
    }

/** ورود ملایم هر آدمک (12dp→0، با تأخیری که حداکثر تا ۸ آدمک بالا می‌رود). */
fun View.rise(index: Int) {
    alpha = 0f
    translationY = context.dpf(12f)
    // Delay is capped at index 8: index 3 waits 135 ms, any index from 8 up waits 360 ms.
    animate().alpha(1f).translationY(0f)
        .setStartDelay(minOf(index, 8) * 45L)
        .setDuration(320)
        .setInterpolator(DecelerateInterpolator(1.6f))
        .start()
}
