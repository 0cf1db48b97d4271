/*
 * Keeps an in-memory list of meetings for the first stored account, which is refreshed from the
 * server and can also be edited locally. Each change to the list emits a "meeting" event.
 * syncAsync skips calls made too soon after the last successful sync unless forced, then runs sync
 * in the background. sync itself returns early while another sync is marked running. clear resets
 * both the list and the timestamp.
 */
package ir.zentelin.app.meetings

import android.content.Context
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Meeting
import ir.zentelin.app.data.Store

/** فهرست جلسات حساب که از سرور همگام می‌شود. */
object MeetingStore {

    /** جلوگیری از همگام‌سازی هم‌زمان. */
    @Volatile private var running = false

    /** کمترین فاصلهٔ دو همگام‌سازی پشت‌سرهم. */
    private const val MIN_GAP_MS = 15_000L

    @Volatile private var syncedAt = 0L
    @Volatile private var items: List<Meeting> = emptyList()

    fun items(): List<Meeting> = items

    fun link(code: String) = "https://app.example/m/$code"

    /** افزودن یا جایگزینی جلسه در ابتدای فهرست. */
    fun put(meeting: Meeting) {
        // The meeting moves to the front, replacing any entry with the same code: [A, B, C] with a
        // new B becomes [B, A, C].
        items = listOf(meeting) + items.filter { it.code != meeting.code }
        Events.emit("meeting")
    }

    /** حذف جلسه از فهرست محلی. */
    fun remove(code: String) {
        val rest = items.filter { it.code != code }
        // An unchanged size means no entry had this code, so no event is emitted.
        if (rest.size == items.size) return
        items = rest
        Events.emit("meeting")
    }

    fun syncAsync(context: Context, force: Boolean = false) {
        // Only the application context is handed to the background work, not the caller's context.
        val app = context.applicationContext
        // جز با force، همگام‌سازی‌های نزدیک به هم رد می‌شوند.
        if (!force && System.currentTimeMillis() - syncedAt < MIN_GAP_MS) return
        // For example, after a sync at time t, a call at t+10s returns here and a call at t+15s
        // proceeds.
        Async.background { sync(app) }
    }

    fun sync(context: Context) {
        // Checked and set in one step, so two syncs that start together cannot both run.
        synchronized(this) { if (running) return; running = true }
        try {
            // With no account this returns without touching syncedAt, and finally still clears
            // running.
            val account = Store.accounts(context).firstOrNull() ?: return
            val list = Api.client.meetings(account)
            // This is set only after the fetch returns, so a failed fetch leaves throttling off
            // for the next call.
            syncedAt = System.currentTimeMillis()
            // The list is compared with equals, so refetching identical data emits nothing.
            if (list != items) {
                items = list
                Events.emit("meeting")
            }
        } finally {
            running = false
        }
    }

    fun clear() {
        // No event is emitted here.
        items = emptyList()
        // تا نخستین همگام‌سازی پس از ورود دوباره رد نشود.
        syncedAt = 0L
    }
}
