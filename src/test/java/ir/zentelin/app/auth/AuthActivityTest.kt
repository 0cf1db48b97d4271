package ir.zentelin.app.auth

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        field(root).setText("00000")
        until { shows(root, "کد واردشده درست نیست") }
        field(root).setText(server.otps.getValue(phone))
        until { shows(root, "نام شما") }
        field(root).setText("Sara")
        tap(root, "ساخت حساب")
        until { Store.signedIn(app) }
        assertEquals("Sara", Store.accounts(app).single().name)
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun field(root: View) = views(root).filterIsInstance<EditText>().last { it.isShown }

    private fun shows(root: View, text: String) = views(root).any { it.isShown && (it as? TextView)?.text?.toString() == text }

    private fun tap(root: View, text: String) {
        var v = views(root).last { (it as? TextView)?.text?.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Runs the main looper until [done], for up to 15 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
