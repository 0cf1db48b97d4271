/*
 * Wraps deletion of one owned inbox message as a no-argument function, using the owning account
 * and the item's id.
 */
package ir.zentelin.app.notifications

import ir.zentelin.app.data.Api
import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.Owned

// حذف پیام از صندوق حساب صاحب آن.
internal class DeleteMessageAction(private val owned: Owned<InboxItem>) : () -> Unit {
    override fun invoke() {
        Api.client.deleteMessage(owned.account, owned.item.id)
    }
}
