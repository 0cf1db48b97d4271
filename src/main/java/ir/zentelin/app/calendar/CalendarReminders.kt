/*
 * Schedules on-device calendar reminders and posts notifications for reminders and new
 * invitations. `schedule` picks upcoming events that want a reminder and sets one alarm per event.
 * Each alarm is a broadcast PendingIntent to CalendarReceiver, keyed by the id's hashCode.
 * `schedule` saves the scheduled ids in shared preferences so the next call can cancel alarms for
 * ids that dropped out. `remind` and `invited` build notifications through a shared builder that
 * first ensures the channel exists. Both post under a tag plus the id's hashCode, so
 * `cancelNotice` can remove them with the same pair.
 */
package ir.zentelin.app.calendar

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import ir.zentelin.app.R
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.data.Store
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.util.Fa

/**
 * یادآوری‌های تقویم روی دستگاه: برای هر قراری که `remind` دارد و رد نشده، در
 * زمانِ موعد یک آلارم می‌زند؛ و برای هر دعوتِ تازه اطلاعیه‌ای با «قبول/رد» می‌فرستد.
 */
object CalendarReminders {
    private const val PREFS = "zentelin_calendar_alarms"
    private const val KEY_SCHEDULED = "scheduled"
    private const val TAG_REMIND = "cal-remind"
    private const val TAG_INVITE = "cal-invite"

    /** شناسهٔ کانال اعلان‌های تقویم. */
    const val CHANNEL = "fg_calendar"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL,
            "تقویم و یادآورها",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "یادآور رویدادها و دعوت‌های تقویم"
        nm.createNotificationChannel(channel)
    }

    /**
     * Below API 33 posting needs no runtime permission, so it is allowed there; from 33 on,
     * POST_NOTIFICATIONS must be granted.
     */
    private fun allowed(context: Context) =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** لحظه‌ای که یادآوری باید بزند (شروع منهای مدتِ پیش‌زنگ). */
    fun fireAt(e: CalEvent): Long {
        // `remind` is in minutes, and null counts as zero, so the reminder then fires at the start
        // itself. Example: a start of 10:00 with remind 15 gives 900000 ms earlier, 9:45.
        return e.startsAt - (e.remind ?: 0) * 60_000L
    }

    /** آیا این قرار باید یادآوری داشته باشد. */
    private fun wanted(e: CalEvent, now: Long) =
        e.remind != null && e.status != "declined" && fireAt(e) > now

    /**
     * بازچینیِ آلارم‌های یادآوری: حداکثر ۶۰ قرارِ نزدیک‌تر زمان‌بندی می‌شوند و
     * آلارم‌های قبلی که دیگر در این فهرست نیستند لغو می‌شوند.
     */
    fun schedule(context: Context, events: List<CalEvent>) {
        val app = context.applicationContext
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Keeps only events that still want a reminder and fire in the future, earliest first,
        // capped at 60. Later events stay unscheduled until a later call brings them into the
        // first 60.
        val due = events
            .filter { wanted(it, now) }
            .sortedBy { fireAt(it) }
            .take(60)
        // Ids saved by the previous call, or an empty set on the first run.
        val previous: Set<String> = prefs.getStringSet(KEY_SCHEDULED, null) ?: emptySet()
        // آلارم‌های قبلی که دیگر در فهرست نیستند لغو می‌شوند.
        for (id in previous - due.mapTo(HashSet()) { it.id }) {
            // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent
            // exists, so ids without a live alarm are skipped rather than created just to be
            // cancelled.
            val pi = alarmIntent(app, id, PendingIntent.FLAG_NO_CREATE) ?: continue
            am.cancel(pi)
        }
        // From API 31, exact alarms need user permission; without it the inexact
        // setAndAllowWhileIdle is used, which may fire later than fireAt.
        val exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
        for (e in due) {
            val pi = alarmIntent(app, e.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: continue
            // A failure while setting one alarm is swallowed so the remaining events are still
            // scheduled.
            runCatching {
                if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt(e), pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt(e), pi)
            }
        }
        // The stored set holds every id in `due`, including any whose alarm call failed, so the
        // next call will also try to cancel those.
        prefs.edit().putStringSet(KEY_SCHEDULED, due.map { it.id }.toSet()).apply()
    }

    /** ساختِ دریافت‌کنندهٔ یک‌دست؛ flagِ `FLAG_NO_CREATE` پایه برای لغو است. */
    private fun alarmIntent(app: Context, id: String, base: Int): PendingIntent? {
        // The same id always yields the same request code, action and component.
        // FLAG_UPDATE_CURRENT therefore replaces an existing alarm's extras, and FLAG_NO_CREATE
        // finds it for cancelling. Extras play no part in the match.
        return PendingIntent.getBroadcast(
            app,
            id.hashCode(),
            Intent(app, CalendarReceiver::class.java)
                .setAction("ir.zentelin.app.CALENDAR_FIRE")
                .putExtra("id", id),
            base or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun builder(context: Context): Notification.Builder {
        ensureChannel(context)
        // From API 26 the channel carries the importance; on older versions the builder's priority
        // and defaults fill that role.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL)
        else Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
        return b
            .setSmallIcon(R.drawable.ic_stat_zentelin)
            .setColor(0xFF2A4BDB.toInt())
            .setAutoCancel(true)
    }

    /**
     * FLAG_UPDATE_CURRENT makes a reused request code refresh the extras of the existing
     * PendingIntent instead of keeping stale ones.
     */
    private fun open(context: Context, code: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** یادآوریِ یک قرار. اگر دیگر پیدا نشود یا رد شده باشد هیچ. */
    fun remind(context: Context, id: String) {
        // The event is looked up again when the alarm fires, so edits, declines or deletions made
        // since scheduling are respected.
        val e = CalendarStore.find(context, id) ?: return
        if (e.status == "declined" || !allowed(context)) return
        // The first account's phone stands for the user; with no account, an empty string is
        // passed to `others`.
        val me = Store.accounts(context).firstOrNull()?.phone
        val others = e.others(me ?: "")
        val who = when {
            others.isEmpty() -> ""
            others.size == 1 -> " · با ${others[0].name.ifBlank { Fa.phone(others[0].phone) }}"
            else -> " · با ${others[0].name.ifBlank { Fa.phone(others[0].phone) }} و ${Fa.digits(others.size - 1)} نفر دیگر"
        }
        val left = e.startsAt - System.currentTimeMillis()
        val whenLabel = when {
            left < 60_000L -> "همین حالا"
            // Adding half a minute rounds to the nearest minute. For example, 14 min 40 s left
            // gives (880000+30000)/60000 = 15. Under a minute shows "now", and an hour or more
            // shows the clock time.
            left < 3_600_000L -> "${Fa.digits((left + 30_000) / 60_000)} دقیقه دیگر"
            else -> "ساعت ${Fa.time(e.startsAt)}"
        }
        val b = builder(context)
            .setContentTitle(e.title)
            .setContentText("$whenLabel$who")
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(open(context, id.hashCode(),
                MainActivity.calendarIntent(context, id)))
        (context.getSystemService(NotificationManager::class.java))
            ?.notify(TAG_REMIND, id.hashCode(), b.build())
    }

    /** اطلاعیهٔ فوریِ یک دعوتِ تازه، با «قبول / رد» از پردهٔ اعلان. */
    fun invited(context: Context, event: CalEvent) {
        if (!allowed(context)) return
        // Shows the owner's non-blank name, else the formatted phone, else an empty string when
        // there is no owner.
        val from = event.owner?.name?.takeIf { it.isNotBlank() } ?: event.owner?.phone?.let(Fa::phone).orEmpty()
        fun respond(accept: Boolean): PendingIntent {
            val intent = Intent(context, CalendarReceiver::class.java)
                .setAction("ir.zentelin.app.CALENDAR_RESPOND")
                .putExtra("id", event.id)
                .putExtra("accept", accept)
            // Offsets 2 and 3 give accept and decline distinct request codes. Both intents share
            // action and component and differ only in extras, so equal codes would collapse them
            // into one PendingIntent, and the second would overwrite the first's accept flag.
            return PendingIntent.getBroadcast(
                context, event.id.hashCode() + if (accept) 2 else 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // The content intent uses offset 4, keeping it apart from the two response codes. It is a
        // getActivity PendingIntent, unlike the broadcast ones.
        val b = builder(context)
            .setContentTitle("دعوت به «${event.title}»")
            .setContentText("$from · ${Fa.date(event.startsAt)}، ساعت ${Fa.time(event.startsAt)}")
            .setCategory(Notification.CATEGORY_EVENT)
            .setContentIntent(open(context, event.id.hashCode() + 4,
                MainActivity.calendarIntent(context, event.id)))
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_check),
                    "قبول", respond(true),
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_close),
                    "رد", respond(false),
                ).build(),
            )
        (context.getSystemService(NotificationManager::class.java))
            ?.notify(TAG_INVITE, event.id.hashCode(), b.build())
    }

    /** حذف اطلاعیه‌های دعوت و یادآوریِ یک رویداد. */
    fun cancelNotice(context: Context, id: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Both tags use the same id hash, so one call clears the invitation and the reminder; any
        // pending alarm is left in place.
        nm.cancel(TAG_INVITE, id.hashCode())
        nm.cancel(TAG_REMIND, id.hashCode())
    }
}
