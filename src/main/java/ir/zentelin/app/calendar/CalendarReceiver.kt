/*
 * Reacts to two alarm or notification broadcasts, both keyed by an event id. A fire action posts
 * the reminder through CalendarReminders. A respond action removes the notice, then sends the
 * reply on a background thread and resyncs the calendar store. goAsync keeps the broadcast open
 * until that work ends.
 */
package ir.zentelin.app.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Store

/**
 * Handles alarms: fires a reminder notification, and handles accept/decline notification actions
 * by sending the response to the server.
 */
class CalendarReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an event id are ignored for both actions.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        when (intent.action) {
            ACTION_FIRE -> CalendarReminders.remind(context, id)
            ACTION_RESPOND -> {
                // A missing accept extra counts as accepting.
                val accepted = intent.getBooleanExtra(EXTRA_ACCEPT, true)
                CalendarReminders.cancelNotice(context, id)
                // Keep the broadcast alive until the background request has finished.
                val pending = goAsync()
                val app = context.applicationContext
                Async.background {
                    try {
                        // Only the first stored account responds. With no accounts, the request
                        // and sync are skipped.
                        val account = Store.accounts(app).firstOrNull() ?: return@background
                        Api.client.respondEvent(account, id, accepted)
                        // Runs only after respondEvent returns, so the store is refreshed after
                        // the reply is sent.
                        CalendarStore.sync(app)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "ir.zentelin.app.CALENDAR_FIRE"
        const val ACTION_RESPOND = "ir.zentelin.app.CALENDAR_RESPOND"
        const val EXTRA_ID = "id"
        const val EXTRA_ACCEPT = "accept"
    }
}
