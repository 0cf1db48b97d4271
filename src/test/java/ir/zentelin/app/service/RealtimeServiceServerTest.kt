/*
 * Follows a site message from StandIn.server through RealtimeService's socket into the stored
 * inbox. The service is started after sign-in and Api.init, waited on until the server registers
 * its socket, and destroyed in finally.
 */
package ir.zentelin.app.service

import ir.zentelin.app.data.Api
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.signIn
import ir.zentelin.app.site
import ir.zentelin.app.until
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RealtimeServiceServerTest {
    @Test fun aSiteMessageReachesTheInboxThroughTheSocket() {
        val server = StandIn.server
        val app = RuntimeEnvironment.getApplication()
        val phone = "09120000202"
        signIn(app, phone, "Reza")
        Api.init(app)
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        try {
            // runCatching counts any failure while reading the server's socket map, such as a
            // change during iteration, as not yet connected, and polling carries on.
            until { runCatching { server.sockets.values.any { it.phone == phone } }.getOrDefault(false) }
            site("/site/message", """{"phone":"$phone","kind":"notice","title":"Order sent","body":"On its way"}""")
            until { Store.inbox(app, phone).any { it.title == "Order sent" } }
        } finally {
            service.destroy()
        }
    }
}
