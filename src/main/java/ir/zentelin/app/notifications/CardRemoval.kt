/*
 * Collapses the optional group label and the swipe card, and deletes the message only when the
 * card's collapse finishes.
 */
package ir.zentelin.app.notifications

import android.view.View

import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.Owned

// جمع‌کردن عنوان گروه (اگر باشد) و کارت، سپس حذف پیام.
internal class CardRemoval(
    private val label: View?,
    private val tab: NotificationsTab,
    private val swipe: SwipeCard,
    private val owned: Owned<InboxItem>,
) : () -> Unit {
    override fun invoke() {
        // The label's collapse has no follow-up, so deletion depends only on the card's collapse.
        label?.let { tab.collapse(it) }
        tab.collapse(swipe, RemoveAfterCollapse(tab, owned))
    }
}
