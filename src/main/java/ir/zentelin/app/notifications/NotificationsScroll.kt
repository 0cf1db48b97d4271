/*
 * Scroll container for the notifications tab that closes the open card when a touch starts outside
 * it.
 */
package ir.zentelin.app.notifications

import android.view.MotionEvent
import android.widget.ScrollView

import ir.zentelin.app.main.HostActivity

// لمس بیرون از کارت بازشده آن را می‌بندد.
internal class NotificationsScroll(
    private val tab: NotificationsTab,
    activity: HostActivity
) : ScrollView(activity) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so each gesture can close the card once at its start, and
        // the event still goes to normal scroll interception.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) tab.openCard?.let {
            if (!it.hit(ev.rawX, ev.rawY)) it.close()
        }
        return super.onInterceptTouchEvent(ev)
    }
}
