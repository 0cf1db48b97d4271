/*
 * Responds to the copy broadcast: it ignores other actions, copies the code extra through
 * MessageActions, shows a toast, and cancels the notification identified by the tag and id extras.
 */
package ir.zentelin.app.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Handles the notification's "copy the code" button: copies the code,
 *  confirms with a toast and dismisses the notification. */
class MessageActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_COPY) return
        val code = intent.getStringExtra(EXTRA_CODE) ?: return
        MessageActions.copyCode(context, code)
        Toast.makeText(context, "کد $code کپی شد", Toast.LENGTH_SHORT).show()
        // Dismiss the notification that carried the code.
        val tag = intent.getStringExtra(EXTRA_TAG) ?: return
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(tag, intent.getIntExtra(EXTRA_ID, 0))
    }

    companion object {
        const val ACTION_COPY = "ir.zentelin.app.COPY_COUPON"
        const val EXTRA_CODE = "code"
        const val EXTRA_TAG = "tag"
        const val EXTRA_ID = "id"
    }
}
