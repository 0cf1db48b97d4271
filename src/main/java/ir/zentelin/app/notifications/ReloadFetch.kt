/*
 * Does the reload work for every stored account: it first flushes local read state, then fetches
 * the inbox with no cursor, and pairs each account with its page.
 */
package ir.zentelin.app.notifications

import android.content.Context

import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.InboxPage
import ir.zentelin.app.data.ReadSync
import ir.zentelin.app.data.Store

import kotlin.Pair

// pull: نوشته‌های محلی همگام شوند، بعد صندوق زنده.
internal class ReloadFetch(
    private val app: Context,
    private val tab: NotificationsTab,
) : () -> List<Pair<Account, InboxPage>> {
    override fun invoke(): List<Pair<Account, InboxPage>> = Store.accounts(app).map { acc ->
        // خطای همگام‌سازی نادیده گرفته می‌شود.
        runCatching { ReadSync.flush(app, acc) }
        acc to Api.client.inbox(acc)
    }
}
