/*
 * Tests the calendar and meetings screens against StandIn.server. The first test pages the Jalali
 * month header forward, back to today and two steps quickly. It then creates an event in the
 * sheet, reopens it through MainActivity.calendarIntent and deletes it with two taps. The second
 * test checks when the reminder alarm fires and accepts an invitation from its notification after
 * the app is left. The third starts, shares and deletes a meeting in MeetingsActivity.
 */
package ir.zentelin.app.calendar

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.field
import ir.zentelin.app.leaveApp
import ir.zentelin.app.opened
import ir.zentelin.app.register
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.main.MeetingsActivity
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.tap
import ir.zentelin.app.until
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.server
    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test fun theMonthMovesAndAnEventIsCreatedOpenedAndDeleted() {
        signIn(app, "09120000841", "Mehr")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        tap(root, "تقویم")
        val now = Jalali.local(System.currentTimeMillis())
        val month = Fa.monthName(now.month) + " " + Fa.digits(now.year)
        until { shows(root, month) }
        tap(root, "ماه بعد")
        // now.month % 12 + 1 turns 12 into 1, and only month 12 moves the year; month 12 of 1403
        // gives month 1 of 1404.
        until { shows(root, Fa.monthName(now.month % 12 + 1) + " " + Fa.digits(if (now.month == 12) now.year + 1 else now.year)) }
        tap(root, "امروز")
        until { shows(root, month) }
        // A second move while the first still slides counts too.
        tap(root, "ماه بعد"); tap(root, "ماه بعد")
        // (now.month + 1) % 12 + 1 maps 10 to 12, 11 to 1 and 12 to 2, so the year moves when
        // now.month is 11 or 12.
        until { shows(root, Fa.monthName((now.month + 1) % 12 + 1) + " " + Fa.digits(if (now.month >= 11) now.year + 1 else now.year)) }

        tap(root, "رویداد جدید")
        field(sheet()).setText("Dentist")
        tap(sheet(), "ذخیره")
        until { server.events.any { it.title == "Dentist" } }
        val id = server.events.single { it.title == "Dentist" }.id
        // The id comes from the server, but the event is opened by id only after CalendarStore
        // holds it locally too.
        until { CalendarStore.find(app, id) != null }

        Robolectric.buildActivity(MainActivity::class.java, MainActivity.calendarIntent(app, id)).setup()
        until { shows(sheet(), "حذف رویداد") }
        tap(sheet(), "حذف رویداد")
        // The first tap on the delete button only relabels it; a second tap on the new label is
        // what deletes, locally and on the server.
        tap(sheet(), "مطمئنید؟ دوباره بزنید")
        until { server.events.none { it.id == id } && CalendarStore.find(app, id) == null }
    }

    @Test fun aReminderRingsAtItsTimeAndAnInvitationIsAcceptedFromItsNotice() {
        val me = "09120000842"
        val host = Account("09120000843", "Host", register(app, "09120000843", "Host").token, 0)
        signIn(app, me, "Mina")
        leaveApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val soon = System.currentTimeMillis() + 3_600_000L
        Api.client.createEvent(Store.accounts(app).single(), "Gym", soon, 10, false, emptyList())
        CalendarStore.sync(app)
        // The event is created directly through Api.client and brought in by CalendarStore.sync,
        // which must schedule exactly one alarm for it.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The reminder argument of 10 minutes is 600000 ms, so an event at now+3600000 rings at
        // now+3000000.
        assertEquals(soon - 600_000L, alarm.triggerAtTime)
        // Sending the alarm's PendingIntent runs what the alarm would run, without waiting the
        // hour.
        alarm.operation!!.send()
        until { notices.allNotifications.any { it.extras.getString("android.title") == "Gym" } }

        // The host account creates Lunch with this phone as its only invitee. One sync posts the
        // invitation notice, so the notice is read without polling.
        val lunch = Api.client.createEvent(host, "Lunch", soon, null, false, listOf(me))
        CalendarStore.sync(app)
        val invite = notices.allNotifications.single { it.extras.getString("android.title") == "دعوت به «Lunch»" }
        assertEquals("قبول", invite.actions[0].title)
        invite.actions[0].actionIntent.send()
        // Accepting is checked on the server, where the invitee map must hold accepted for this
        // phone.
        until { server.events.single { it.id == lunch.id }.invitees[me] == "accepted" }
    }

    @Test fun aMeetingStartsFromHomeAndIsSharedAndDeleted() {
        val phone = "09120000844"
        signIn(app, phone, "Nava")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        tap(home, "جلسه\u200cی گروهی")
        val root = opened(MeetingsActivity::class.java).window.decorView
        tap(root, "شروع همین حالا")
        tap(sheet(), "شروع جلسه")
        until { server.meetings.any { it.host == phone } && shows(root, "جلسه\u200cی گروهی") }
        tap(root, "اشتراک\u200cگذاری")
        // The started intent carries the share intent in EXTRA_INTENT, and that share text must
        // end with MeetingStore.link of this host's meeting code.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(MeetingStore.link(server.meetings.single { it.host == phone }.code)))
        tap(root, "حذف جلسه")
        until { server.meetings.none { it.host == phone } && shows(root, "هنوز جلسه\u200cای نیست.") }
    }
}
