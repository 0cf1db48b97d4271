/*
 * Handles the open-link button of a message notification with an activity that shows nothing and
 * finishes inside onCreate. It screens the URL extra again and reports the click for the matching
 * account. It then launches a browsable VIEW intent and cancels the originating row using the tag
 * and id extras. The companion's intent() writes the extras that onCreate reads, so both must use
 * the same keys.
 */
package ir.zentelin.app.service

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import ir.zentelin.app.data.Store

/**
 * Opens a link from a message notification.
 *
 * The link is screened by `MessageActions.safeUri`, and only that checked value is
 * reported as a click and handed to the browser. The raw string is never launched.
 */
class OpenLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra and a URL that safeUri rejects both leave url null, which skips the
        // report and the launch but still clears the row and finishes.
        val url = intent.getStringExtra(EXTRA_URL)?.let(MessageActions::safeUri)
        if (url != null) {
            // The click is reported under the account the message was posted for.
            Store.account(applicationContext, intent.getStringExtra(EXTRA_PHONE))?.let { account ->
                intent.getStringExtra(EXTRA_MESSAGE)?.let { messageId ->
                    MessageActions.reportClick(account, messageId)
                }
            }

            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser. If none is installed, the toast is shown and the activity still finishes.
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, url)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "مرورگری برای باز کردن لینک پیدا نشد", Toast.LENGTH_SHORT).show()
            }
        }

        // Clear the notification the action came from.
        intent.getStringExtra(EXTRA_TAG)?.let { tag ->
            getSystemService(NotificationManager::class.java)
                ?.cancel(tag, intent.getIntExtra(EXTRA_ID, 0))
        }
        // finish() runs on every path, so this activity never stays on screen.
        finish()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_TAG = "tag"
        const val EXTRA_ID = "id"

        /**
         * Notifier.message passes MESSAGE_TAG and the row's id here, which lets onCreate cancel
         * that exact row. If EXTRA_ID is absent it reads as 0.
         */
        fun intent(ctx: Context, phone: String, messageId: String, url: String, tag: String, id: Int) =
            Intent(ctx, OpenLinkActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_PHONE, phone)
                .putExtra(EXTRA_MESSAGE, messageId)
                .putExtra(EXTRA_TAG, tag)
                .putExtra(EXTRA_ID, id)
    }
}
