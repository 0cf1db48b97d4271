/*
 * Handles the reload result: on success it merges each account's page into the store, and in every
 * case it reports success or failure to the optional done callback.
 */
package ir.zentelin.app.notifications

import android.content.Context

import ir.zentelin.app.data.Account
import ir.zentelin.app.data.InboxPage
import ir.zentelin.app.data.Store

import kotlin.Pair
import kotlin.Result

// در صورت موفقیت، صفحه‌های دریافتی در ذخیره ادغام می‌شوند و نتیجه به done داده می‌شود.
internal class ReloadDone(
    private val done: ((Boolean) -> Unit)?,
    private val app: Context,
) : (Result<List<Pair<Account, InboxPage>>>) -> Unit {
    override fun invoke(result: Result<List<Pair<Account, InboxPage>>>) {
        // getOrThrow cannot throw here because isSuccess was checked first, and on failure nothing
        // is merged.
        if (result.isSuccess) result.getOrThrow().forEach { (acc, page) ->
            // صفحهٔ صندوق با پرچم «صفحهٔ بعدی هست».
            Store.mergeInbox(app, acc.phone, page.items, page.next != null)
        }
        // A failed result reports false, and a null done skips reporting.
        done?.invoke(result.isSuccess)
    }
}
