/*
 * Walks AppLockActivity through three flows on Robolectric. The first sets a pattern drawn twice
 * and hands off to PermissionsActivity; the second locks MainActivity when it returns from the
 * background; the third locks out after wrong patterns and then resets with a sign-out. Each test
 * signs in its own number. Lock state such as the saved pattern and AppLockActivity.isShowing
 * outlives a single test in the JVM, so tests reset it where they need a clean start.
 */
package ir.zentelin.app.lock

import android.app.Activity
import android.widget.TextView
import ir.zentelin.app.data.Store
import ir.zentelin.app.draw
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.opened
import ir.zentelin.app.permissions.PermissionsActivity
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.tap
import ir.zentelin.app.until
import ir.zentelin.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppLockActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Grid cells 0, 1, 2 and 5; the tests draw 3, 4, 5, 8 as the wrong pattern.
     */
    private val pattern = listOf(0, 1, 2, 5)

    @Test fun theFirstLaunchSetsAPatternDrawnTwiceAndEndsWithPermissions() {
        signIn(app, "09120000811", "Lale")
        // Clears any pattern saved by earlier tests before MainActivity is built, so the lock
        // opens in its setup state.
        AppLock.reset(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val lock = opened(AppLockActivity::class.java)
        val root = lock.window.decorView
        tap(root, "ساخت قفل")
        draw(root, pattern)
        until { shows(root, "تکرار الگو") }
        draw(root, pattern)
        until { shows(root, "فعلاً فقط با الگو") }
        tap(root, "فعلاً فقط با الگو")
        val permissions = opened(PermissionsActivity::class.java).intent
        // The permissions screen is never run; its RESULT_OK is fed straight back to the lock
        // activity so the flow continues.
        shadowOf(lock).receiveResult(permissions, Activity.RESULT_OK, null)
        until { shows(root, "قفل فینگت آماده است") }
        tap(root, "ورود به فینگت")
        assertTrue(lock.isFinishing && AppLock.check(app, pattern) && !AppLock.needsGate(app))
    }

    @Test fun returningFromTheBackgroundLocksUntilTheRightPattern() {
        signIn(app, "09120000812", "Omid")
        AppLockActivity.isShowing = false // a lock screen of an earlier test in this JVM was left open
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A pause, stop, start and resume cycle is the return from the background that should
        // bring up the lock screen.
        main.pause().stop().start().resume()
        val lock = opened(AppLockActivity::class.java)
        val root = lock.window.decorView
        draw(root, listOf(3, 4, 5, 8))
        until { shows(root, "الگو اشتباه است") }
        draw(root, pattern)
        until { lock.isFinishing }
        assertFalse(AppLock.needsGate(app))
    }

    @Test fun fiveWrongPatternsLockOutAndForgettingSignsOut() {
        signIn(app, "09120000813", "Azar")
        // Called before AppLockActivity is built directly, without going through MainActivity.
        AppLock.lockNow()
        val lock = Robolectric.buildActivity(AppLockActivity::class.java).setup().get()
        val root = lock.window.decorView
        // The first wrong draw shows only the error label. The next three append the remaining
        // tries, counting down three, two and one in Persian digits.
        for (status in listOf("", " · ۳ تلاش دیگر", " · ۲ تلاش دیگر", " · ۱ تلاش دیگر")) {
            draw(root, listOf(3, 4, 5, 8))
            until { shows(root, "الگو اشتباه است$status") }
        }
        // The fifth failure starts the timed lockout, matching AppLockTest, where the fifth
        // recordFailure gives about 30 seconds. The label is matched by its fixed ending because
        // the number before it changes.
        draw(root, listOf(3, 4, 5, 8))
        until { views(root).any { (it as? TextView)?.text?.endsWith("ثانیه دیگر دوباره امتحان کنید") == true } }
        tap(root, "الگو را فراموش کرده‌اید؟")
        // Confirming in the dialog both clears the pattern and ends the session, as the two checks
        // below show.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "بازنشانی و خروج از حساب")
        until { !Store.signedIn(app) }
        assertEquals(false, AppLock.isConfigured(app))
    }
}
