package ir.zentelin.app.service

import android.os.Looper
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.HttpBackend
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.data.VerifyResult
import java.net.HttpURLConnection
import java.net.URL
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
class RealtimeServiceServerTest {
    @Test fun aSiteMessageReachesTheInboxThroughTheSocket() {
        val server = StandIn.server
        val app = RuntimeEnvironment.getApplication()
        val http = HttpBackend(app)
        val phone = "09120000202"
        http.requestOtp(phone)
        val signed = http.verify(phone, server.otps.getValue(phone), "Reza") as VerifyResult.SignedIn
        Store.saveSession(app, signed.token, signed.profile)
        Api.init(app)
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        try {
            until { runCatching { server.sockets.values.any { it.phone == phone } }.getOrDefault(false) }
            val conn = URL("${StandIn.base}/site/message").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.outputStream.use { it.write("""{"phone":"$phone","kind":"notice","title":"Order sent","body":"On its way"}""".toByteArray()) }
            assertEquals(200, conn.responseCode)
            until { Store.inbox(app, phone).any { it.title == "Order sent" } }
        } finally {
            service.destroy()
        }
    }

    /** Runs the main looper until [done], for up to 15 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
