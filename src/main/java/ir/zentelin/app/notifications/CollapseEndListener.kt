/*
 * Adapts an optional callback into an animator listener that runs it when the animation ends.
 */
package ir.zentelin.app.notifications

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

// پس از پایان انیمیشن جمع‌شدن، تابع end (اگر باشد) اجرا می‌شود.
internal class CollapseEndListener(private val end: (() -> Unit)?) : AnimatorListenerAdapter() {
    /**
     * A null end makes this a no-op.
     */
    override fun onAnimationEnd(animation: Animator) {
        end?.invoke()
    }
}
