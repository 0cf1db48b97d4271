/*
 * Drives HttpBackend end to end against StandIn.server: OTP request and checks, sign-in, renaming,
 * creating an event that CalendarStore then syncs, and finally a second sign-in on the same number
 * that needs a takeover. The order matters. The session must be saved and Api initialised before
 * CalendarStore.sync can pull the event, and the takeover must come before the first token is
 * tried.
 */
package ir.zentelin.app.data

import ir.zentelin.app.calendar.CalendarStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpBackendServerTest {
    @Test fun signsInOnTheStandInServerAndASecondDeviceTakesOver() {
        val server = StandIn.server
        val http = HttpBackend(RuntimeEnvironment.getApplication())
        val phone = "09120000101"
        assertEquals(5, http.requestOtp(phone))
        // A code containing a letter is refused with HTTP 400 and surfaces as a thrown ApiError; a
        // plain false result would fail the cast.
        val wrong = runCatching { http.checkOtp(phone, "00000x") }.exceptionOrNull() as ApiError
        assertEquals(400, wrong.status)
        // The real code is read from the server's otps map, so the test never has to guess it.
        val code = server.otps.getValue(phone)
        assertTrue(http.checkOtp(phone, code))
        val first = http.verify(phone, code, "Sara") as VerifyResult.SignedIn
        assertEquals("Sara K", http.updateName(Account(phone, "Sara", first.token, 0), "Sara K").name)
        val app = RuntimeEnvironment.getApplication()
        Store.saveSession(app, first.token, first.profile)
        Api.init(app)
        http.createEvent(Account(phone, "", first.token, 0), "Checkup", System.currentTimeMillis() + 86_400_000, null, false, emptyList())
        CalendarStore.sync(app)
        assertEquals(1, CalendarStore.events(app).size)

        // The same number on another device: confirm, take over, and the first token stops working.
        http.requestOtp(phone)
        // The number already has a live session, so verify returns ConfirmRequired with a ticket
        // instead of a token. The name passed is null, yet the profile after takeover still
        // carries the earlier rename.
        val confirm = http.verify(phone, server.otps.getValue(phone), null) as VerifyResult.ConfirmRequired
        val (token, profile) = http.takeover(confirm.ticket)
        assertEquals("Sara K", profile.name)
        val ended = runCatching { http.calls(Account(phone, "", first.token, 0)) }.exceptionOrNull() as ApiError
        assertEquals(401, ended.status)
        // The session ended with the only account, so its calendar is gone too.
        assertEquals(emptyList<Account>() to emptyList<CalEvent>(), Store.accounts(app) to CalendarStore.events(app))
        assertEquals(emptyList<CallRecord>(), http.calls(Account(phone, "", token, 0)))
    }
}
