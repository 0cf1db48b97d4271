/*
 * Tests the notifications inbox and the per-site switch against StandIn.server, posting messages
 * through the site helper the way a website would. The inbox test filters by kind, searches, and
 * deletes through a SwipeCard, checking both the screen and server.inbox. The site test flips one
 * site's switch and checks the stored link.
 */
package ir.zentelin.app.notifications

import android.os.Looper
import android.view.View
import android.widget.TextView
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.field
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.site
import ir.zentelin.app.until
import ir.zentelin.app.views
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.server

    /** Clicks the first shown view (the kind bar comes before the cards) with [text]. */
    private fun first(root: View, text: String) {
        var v = views(root).first { it.isShown && (it as? TextView)?.text?.toString() == text }
        // A label inside a chip or card may not take clicks itself, so the loop climbs to the
        // nearest clickable parent. If no ancestor is clickable, the cast fails at the top of the
        // tree.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    @Test fun inboxFiltersSearchesDeletesAndMarksRead() {
        val phone = "09120000600"
        signIn(app, phone)
        // Two messages of different kinds, security and notice, so the kind filter has something
        // to exclude.
        site("/site/message", """{"phone":"$phone","kind":"security","title":"Password changed"}""")
        site("/site/message", """{"phone":"$phone","kind":"notice","title":"Order sent"}""")
        val root = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get().window.decorView
        until { shows(root, "Password changed") && shows(root, "Order sent") }
        // Opening the inbox marks every message for this phone as read on the server.
        until { server.inbox.filter { it.phone == phone }.all { it.read } }

        // The first label keeps only the security message; the second restores both.
        first(root, "امنیت حساب")
        until { !shows(root, "Order sent") && shows(root, "Password changed") }
        first(root, "همه")
        until { shows(root, "Order sent") }

        // The search field opens through its button, which is found by the start of its content
        // description.
        views(root).first { it.contentDescription?.startsWith("جستجو در اعلان") == true }.performClick()
        field(root).setText("order")
        until { !shows(root, "Password changed") && shows(root, "Order sent") }
        // Clearing the query brings back both cards before the delete step looks for the Order
        // sent card.
        field(root).setText("")

        // The swipe's delete button runs the card's onDelete.
        views(root).filterIsInstance<SwipeCard>().first { shows(it, "Order sent") }.onDelete!!()
        until {
            // Each poll advances the main looper by 300 ms so that delayed work posted for the
            // removal can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            !shows(root, "Order sent") && server.inbox.none { it.phone == phone && it.title == "Order sent" }
        }
    }

    @Test fun aSiteSwitchTurnsItsNotificationsOff() {
        val phone = "09120000610"
        signIn(app, phone)
        site("/site/message", """{"phone":"$phone","site":"Shop","domain":"shop.example","title":"Hi"}""")
        val root = Robolectric.buildActivity(SiteNotificationsActivity::class.java).setup().get().window.decorView
        until { shows(root, "Shop") }
        // The switch is found by its content description: the site name joined to its on-state
        // label.
        views(root).first { it.contentDescription == "Shop، اعلان روشن" }.performClick()
        // single also checks that this phone has exactly one site link on the server.
        until { server.links.single { it.phone == phone }.notifications.not() }
    }
}
