/*
 * Walks a new phone number through AuthActivity against StandIn.server: phone entry, a wrong code,
 * then the code the server stored in otps for that phone, then a name. The test passes when Store
 * holds exactly one account with that name and the next started activity is MainActivity.
 */
package ir.zentelin.app.auth

import ir.zentelin.app.field
import ir.zentelin.app.shows
import ir.zentelin.app.tap
import ir.zentelin.app.until
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @Test fun newNumberSignsInAndOpensMain() {
        val server = StandIn.server
        val app = RuntimeEnvironment.getApplication()
        val phone = "09120000303"
        val root = Robolectric.buildActivity(AuthActivity::class.java).setup().get().window.decorView
        field(root).setText(phone)
        tap(root, "دریافت کد")
        until { shows(root, "کد تأیید") }
        // A wrong code is entered first, so the error path is seen before the right code is used.
        field(root).setText("00000")
        until { shows(root, "کد واردشده درست نیست") }
        field(root).setText(server.otps.getValue(phone))
        until { shows(root, "نام شما") }
        field(root).setText("Sara")
        tap(root, "ساخت حساب")
        until { Store.signedIn(app) }
        assertEquals("Sara", Store.accounts(app).single().name)
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below can still
        // take it.
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
