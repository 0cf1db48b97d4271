/*
 * ScrollView that always measures with an AT_MOST spec of maxPx, ignoring the parent's height
 * limit: short content shrinks the view, taller content scrolls within maxPx.
 */
package ir.zentelin.app.calendar

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** ScrollView whose height is capped at [maxPx]; the content scrolls inside. */
internal class MaxScroll(context: Context, private val maxPx: Int) :
    ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(maxPx, View.MeasureSpec.AT_MOST))
    }
}
