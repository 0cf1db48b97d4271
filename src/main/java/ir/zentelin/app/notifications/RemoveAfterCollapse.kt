/*
 * Deletes one owned message through the tab, and CardRemoval passes it as the callback for the
 * card's collapse.
 */
package ir.zentelin.app.notifications

import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.Owned

// حذف پیام پس از پایان جمع‌شدن کارت.
internal class RemoveAfterCollapse(
    private val tab: NotificationsTab,
    private val owned: Owned<InboxItem>,
) : () -> Unit {
    override fun invoke() {
        tab.delete(owned)
    }
}
