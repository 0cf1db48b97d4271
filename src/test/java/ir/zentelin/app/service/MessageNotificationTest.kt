/*
 * Checks that RealtimeService turns socket messages into notifications. A site message carrying a
 * code and a link gets two actions, copy and open, and a login request gets its own notification.
 * The service is started by hand and destroyed in finally so its socket does not outlive the test.
 */
package ir.zentelin.app.service

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.leaveApp
import ir.zentelin.app.signIn
import ir.zentelin.app.site
import ir.zentelin.app.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessageNotificationTest {
    @Test fun aSocketMessageNotifiesWithCopyAndOpenActions() {
        val app = RuntimeEnvironment.getApplication()
        val phone = "09120000620"
        signIn(app, phone)
        // Granted before the service starts, so its notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        leaveApp()
        // Api is initialised after sign-in so the service connects with the saved session.
        Api.init(app)
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        try {
            // Waits until the server holds a socket for this phone; a message posted earlier would
            // have no live connection to reach.
            until { StandIn.server.sockets.values.any { it.phone == phone } }
            site("/site/message", """{"phone":"$phone","site":"Shop","title":"Sale","code":"OFF20","link":"https://shop.example/sale"}""")
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            until { nm.allNotifications.any { it.extras.getString("android.title") == "Shop · Sale" } }
            // The title joins the site and the message title. The two actions arrive in the order
            // copy, then open.
            val (copy, open) = nm.allNotifications.first { it.extras.getString("android.title") == "Shop · Sale" }.actions
            site("/site/login-request", """{"phone":"$phone","site":"Shop","domain":"shop.example"}""")
            until { nm.allNotifications.any { it.extras.getString("android.title") == "درخواست ورود به Shop" } }

            // Sending the copy action's PendingIntent must put the message's code on the
            // clipboard.
            copy.actionIntent.send()
            until { app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == "OFF20" }

            // The open action's saved intent is replayed into OpenLinkActivity, which must start
            // an ACTION_VIEW intent for the link.
            Robolectric.buildActivity(OpenLinkActivity::class.java, shadowOf(open.actionIntent).savedIntent).create()
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://shop.example/sale", view.action to view.dataString)
        } finally {
            service.destroy()
        }
    }
}
