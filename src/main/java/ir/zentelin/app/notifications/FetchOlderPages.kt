/*
 * For each target account, fetches the inbox page before the cursor stored under that account's
 * phone, and pairs each account with its page.
 */
package ir.zentelin.app.notifications

import android.content.Context

import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.InboxPage
import ir.zentelin.app.data.Store

import kotlin.Pair

// برای هر حساب، صفحهٔ قدیمی‌تر صندوق از نشانگر ذخیره‌شده گرفته می‌شود.
internal class FetchOlderPages(
    private val targets: List<Account>,
    private val app: Context,
) : () -> List<Pair<Account, InboxPage>> {
    /**
     * Results keep the order of targets, and an empty target list gives an empty result.
     */
    override fun invoke(): List<Pair<Account, InboxPage>> = targets.map {
        it to Api.client.inbox(it, Store.inboxBefore(app, it.phone))
    }
}
