/*
 * Keeps the agenda as one JSON array in private shared preferences and keeps reminders in step
 * with it. Every read parses the whole array again and sorts by start time. Local edits rewrite
 * the list, re-arm reminders through CalendarReminders and emit "calendar". sync fetches the
 * agenda for the first stored account, notifies only unseen pending invitations from others while
 * the app is in the background, then replaces the stored list. A volatile flag and a 20-second gap
 * keep syncs apart.
 */
package ir.zentelin.app.calendar

import android.content.Context
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.util.Jalali
import java.util.Calendar
import org.json.JSONArray

/**
 * The agenda, on the device: stored events and the reminders armed for them.
 */
object CalendarStore {

    private const val PREFS = "zentelin_calendar"
    private const val KEY_EVENTS = "events"
    private const val KEY_SYNCED = "synced_at"
    private const val KEY_NOTIFIED = "notified"

    /** Minimum time between two non-forced syncs. */
    private const val MIN_GAP_MS = 20_000L

    /**
     * Set while sync runs so that a second call returns at once; the finally block clears it even
     * after an early return or an exception.
     */
    @Volatile private var running = false

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── reading ──────────────────────────────────────────────────────────

    fun events(context: Context): List<CalEvent> {
        val raw = prefs(context).getString(KEY_EVENTS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length())
                .map { CalEvent.from(array.getJSONObject(it)) }
                .sortedBy { it.startsAt }
        } catch (e: Throwable) {
            // Stored text that cannot be parsed reads as an empty agenda instead of throwing.
            emptyList()
        }
    }

    fun find(context: Context, id: String): CalEvent? =
        events(context).find { it.id == id }

    /** Events on one day of a given Jalali month. */
    fun ofDay(list: List<CalEvent>, year: Int, month: Int, day: Int): List<CalEvent> =
        list.filter {
            val j = Jalali.local(it.startsAt)
            j.year == year && j.month == month && j.day == day
        }

    // ── adding one locally ─────────────────────────────────────────────────

    /**
     * Add or update one event, replacing any stored event with the same id,
     * and re-arm the reminders.
     */
    fun put(context: Context, event: CalEvent) {
        // Dropping the matching id before appending makes put an insert-or-replace; the new event
        // goes last, but events() sorts again on every read.
        val kept = events(context).filterNot { it.id == event.id }
        save(context, kept + event)
        // Reads the list back from preferences, so reminders are armed for exactly what was saved.
        CalendarReminders.schedule(context, events(context))
        Events.emit("calendar")
    }

    /** Remove one event by id, re-arm the reminders and drop its notice. */
    fun remove(context: Context, id: String) {
        save(context, events(context).filterNot { it.id == id })
        CalendarReminders.schedule(context, events(context))
        CalendarReminders.cancelNotice(context, id)
        Events.emit("calendar")
    }

    /**
     * Re-arm reminders for every stored event.
     */
    fun reschedule(context: Context) {
        CalendarReminders.schedule(context, events(context))
    }

    // ── syncing ──────────────────────────────────────────────────────────

    private fun save(context: Context, events: List<CalEvent>) {
        val array = JSONArray()
        events.forEach { array.put(it.toJson()) }
        prefs(context).edit().putString(KEY_EVENTS, array.toString()).apply()
    }

    /** Refresh in the background, throttled. Safe to call often. */
    fun syncAsync(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        // Example: last sync at 100000 ms and now 115000 ms gives a gap of 15000, under 20000, so
        // nothing runs. The time is written only after a fetch for an account.
        if (!force && System.currentTimeMillis() - prefs(app).getLong(KEY_SYNCED, 0) < MIN_GAP_MS) return
        Async.background { sync(app) }
    }

    /** Pull the agenda down and (re)schedule reminders. Blocking; run off main. */
    fun sync(context: Context) {
        // Checked and set in one step, so two syncs that start together cannot both run.
        synchronized(this) { if (running) return; running = true }
        try {
            // With no account, nothing is stored or scheduled and the sync time stays unchanged.
            val account = Store.accounts(context).firstOrNull() ?: return
            val fresh = Api.client.calendar(account)

            val prefs = prefs(context)
            // True until a notified set has been saved once, so the first sync records invitations
            // without announcing them.
            val firstRun = !prefs.contains(KEY_NOTIFIED)
            val seen = prefs.getStringSet(KEY_NOTIFIED, null)?.toMutableSet() ?: mutableSetOf()

            val now = System.currentTimeMillis()
            val fresh_new_invites = fresh.filter {
                !it.mine && it.status == "pending" && it.startsAt > now
            }

            // On first sync, and whenever the app is open, stay quiet:
            // only invitations not seen before are notified.
            if (!firstRun && !AppLock.foreground) {
                fresh_new_invites
                    .filter { it.id !in seen }
                    .forEach { CalendarReminders.invited(context, it) }
            }

            seen += fresh_new_invites.map { it.id }
            // Keeps only ids still in the fetched agenda, so the set never grows past it.
            seen.retainAll(fresh.map { it.id }.toSet()) // forget what's gone

            prefs.edit()
                .putStringSet(KEY_NOTIFIED, seen)
                .putLong(KEY_SYNCED, now)
                .apply()

            // Taken before the overwrite so that "calendar" is emitted only when the stored list
            // differs.
            val before = events(context)
            save(context, fresh)

            // Always re-arm the reminders for the fresh agenda.
            CalendarReminders.schedule(context, fresh)

            if (before != fresh) Events.emit("calendar")
        } finally {
            running = false
        }
    }

    fun clear(context: Context) {
        // Reminders are armed for an empty list before every stored key, including the sync time,
        // is wiped.
        CalendarReminders.schedule(context, emptyList())
        prefs(context).edit().clear().apply()
    }

    /**
     * Day-of-week (0 = Saturday … 6 = Friday, Jalali's week) of the 1st of a
     * month, taken at 12:00 in Tehran.
     */
    fun firstWeekday(year: Int, month: Int): Int {
        val start = Jalali.millis(year, month, 1, 12, 0) ?: return 0
        // With the remainder of division by 7, Saturday 7 becomes 0, Sunday 1 stays 1 and Friday 6
        // stays 6.
        val cal = Calendar.getInstance(Jalali.TEHRAN).apply { timeInMillis = start }
        // Calendar: Sunday=1..Saturday=7  →  our week: Saturday=0..Friday=6
        return (cal.get(Calendar.DAY_OF_WEEK) % 7)
    }
}
