/*
 * Asks the server about each stored account in turn, stops at the first one with a login awaiting
 * approval, and opens ApproveActivity for that phone.
 */
package ir.zentelin.app.approve

import android.app.Activity
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Channel
import ir.zentelin.app.data.Store

/**
 * بررسی می‌کند که آیا برای یکی از حساب‌های این گوشی درخواستِ ورودی منتظر
 * تأیید هست یا نه؛ اگر باشد صفحهٔ تأیید را باز می‌کند.
 */
object PendingLogin {

    // جلوی پرسشِ هم‌زمان را می‌گیرد.
    private var busy = false

    /**
     * در پس‌زمینه می‌پرسد. [onNone] با `null` یعنی درخواستی نبود و با یک پیام
     * یعنی پرسش شکست خورد. اگر درخواستی باشد صفحهٔ تأیید را باز می‌کند.
     */
    fun check(activity: Activity, onNone: ((String?) -> Unit)? = null) {
        // While a check is running, further calls return at once and onNone is not called.
        if (busy) return
        val accounts = Store.accounts(activity)
        // With no accounts, the method returns without calling onNone.
        if (accounts.isEmpty()) return
        busy = true
        Async.run(activity, {
            var found: Pair<String, String>? = null
            for (account in accounts) {
                // Later accounts are not asked once one returns a value; if any call throws, the
                // whole run fails and goes to onFailure.
                found = Api.client.pendingLogin(account)?.let { account.phone to it }
                if (found != null) break
            }
            found
        }) { result ->
            busy = false
            result.onSuccess { found ->
                if (found == null) onNone?.invoke(null)
                else activity.startActivity(
                    ApproveActivity.intent(activity, found.second, Channel.PHONE, found.first)
                )
            }
            result.onFailure { e ->
                onNone?.invoke(Async.message(e))
            }
        }
    }
}
