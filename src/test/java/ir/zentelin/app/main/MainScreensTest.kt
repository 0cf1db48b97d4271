/*
 * Covers the account, logins, settings and permissions screens reached from MainActivity, each
 * test signing in its own number. The StandIn server is seeded directly through its logins list
 * and names map, then read back to confirm the app's requests. Screens opened by a tap are fetched
 * with open. Sheets and confirmations are reached through ShadowDialog.getLatestDialog, which
 * returns the most recently shown dialog.
 */
package ir.zentelin.app.main

import android.app.Activity
import ir.zentelin.app.data.Prefs
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.field
import ir.zentelin.app.opened
import ir.zentelin.app.lock.AppLockActivity
import ir.zentelin.app.notifications.SiteNotificationsActivity
import ir.zentelin.app.permissions.Permissions
import ir.zentelin.app.permissions.PermissionsActivity
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.tap
import ir.zentelin.app.until
import ir.zentelin.app.util.Fa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zentelin.server.Server

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.server

    /** Taps [text] on [root] and opens the activity of [type] that this started. */
    private fun <T : Activity> open(root: android.view.View, text: String, type: Class<T>): T {
        // The tap must start the activity before opened looks for it, so these two calls stay in
        // this order.
        tap(root, text)
        return opened(type)
    }

    @Test fun theAccountIsRenamedItsLoginsSearchedAndSignedOut() {
        val phone = "09120000831"
        signIn(app, phone, "Sam")
        val now = System.currentTimeMillis()
        // Two logins, one now and one 3 × 86,400,000 ms earlier (three days), so the list should
        // show two separate day headers.
        server.logins.add(Server.Login("l1", phone, Server.Site("Shop", "shop.example"), now, true, "qr"))
        server.logins.add(Server.Login("l2", phone, Server.Site("Bank", "bank.example"), now - 3 * 86_400_000L, true, "app"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val account = open(main, "حساب کاربری", AccountActivity::class.java).window.decorView
        tap(account, "نام و نام خانوادگی")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        field(sheet).setText("Sam Rad")
        tap(sheet, "ذخیره")
        // Waits for both the server's stored name and the account screen's label, which checks the
        // request and the screen refresh together.
        until { server.names[phone] == "Sam Rad" && shows(account, "Sam Rad") }

        val logins = open(account, "ورود به سایت\u200Cها", LoginsActivity::class.java).window.decorView
        // Fa.dayGroup yields the header text for each timestamp, so the check does not depend on
        // today's date.
        until { shows(logins, Fa.dayGroup(now)) && shows(logins, Fa.dayGroup(now - 3 * 86_400_000L)) && shows(logins, "Shop") }
        tap(logins, "جستجو در ورودها: سایت، شهر، مرورگر…")
        field(logins).setText("Bank")
        until { !shows(logins, "Shop") && shows(logins, "Bank") }

        // The first tap opens the confirmation dialog. The second tap, on the dialog's button with
        // the same label, performs the sign-out.
        tap(account, "خروج از حساب")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "خروج از حساب")
        until { !Store.signedIn(app) }
        // Signing out also ends the server-side session, leaving the phone with no entry in
        // active.
        assertTrue(server.active[phone] == null)
    }

    @Test fun settingsOpenTheLockSitesAndAboutAndChangeTheTheme() {
        signIn(app, "09120000832", "Tara")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val settings = open(main, "تنظیمات", SettingsActivity::class.java).window.decorView
        // Changing the lock pattern opens AppLockActivity with EXTRA_CHANGE set to true.
        assertTrue(open(settings, "تغییر الگوی قفل", AppLockActivity::class.java).intent.getBooleanExtra(AppLockActivity.EXTRA_CHANGE, false))
        open(settings, "اعلان سایت‌ها", SiteNotificationsActivity::class.java)
        open(settings, "درباره‌ی فینگت", AboutActivity::class.java)
        // The theme choice is stored in Prefs at once on tap, with no separate save step.
        tap(settings, "ظاهر تیره")
        assertEquals(Prefs.Theme.DARK, Prefs.theme(app))
    }

    @Test fun permissionsAreAskedTogetherAndTheScreenEndsWhenGiven() {
        signIn(app, "09120000833", "Pari")
        val screen = Robolectric.buildActivity(PermissionsActivity::class.java, PermissionsActivity.setupIntent(app)).setup().get()
        tap(screen.window.decorView, "اجازه دادن")
        val asked = shadowOf(screen).lastRequestedPermission
        // One request asks for every runtime permission in Permissions.runtime, with nothing added
        // or left out.
        assertEquals(Permissions.runtime().toSet(), asked.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The grant result is delivered by hand. An IntArray of zeros marks every permission
        // granted, because PERMISSION_GRANTED is 0.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        tap(screen.window.decorView, "ادامه")
        // Continuing returns RESULT_OK and finishes; this is the result AppLockActivityTest feeds
        // back into the lock screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
