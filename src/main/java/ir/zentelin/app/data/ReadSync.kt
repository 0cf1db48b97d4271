/*
 * Each account's flush reads its pending marker and then calls markAllRead, and only after that
 * passes the same marker to clearReadPending. The later method runs flushAll in the background and
 * holds only the application context.
 */
package ir.zentelin.app.data

import android.content.Context

/**
 * Sends any pending "mark all read" for each stored account to the server and clears the marker
 * once the request went through. Failures are swallowed per account so the others still run.
 */
object ReadSync {
    fun flush(context: Context, account: Account) {
        val pending = Store.readPending(context, account.phone) ?: return
        // If this throws, the clear below is skipped, so the marker stays for the next flush.
        Api.client.markAllRead(account)
        Store.clearReadPending(context, account.phone, pending)
    }

    fun flushAll(context: Context) {
        for (account in Store.accounts(context)) runCatching { flush(context, account) }
    }

    fun later(context: Context) {
        val app = context.applicationContext
        Async.background { flushAll(app) }
    }
}
