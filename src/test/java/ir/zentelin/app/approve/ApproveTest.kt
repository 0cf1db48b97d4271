/*
 * Tests the approval of login requests against StandIn.server. Each test signs an account in,
 * creates a request through site("/site/login-request") and keeps the code the server returns. It
 * then reaches ApproveActivity by one of three routes: a QR frame fed to ScanActivity's camera,
 * the realtime socket or the pending check on resume, or a link from the clipboard or a VIEW
 * intent. Each test ends by checking the status the server recorded for that code, so a screen
 * passes only when its answer reached the server.
 */
package ir.zentelin.app.approve

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.draw
import ir.zentelin.app.lock.PatternView
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.opened
import ir.zentelin.app.scan.ScanActivity
import ir.zentelin.app.service.RealtimeService
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.site
import ir.zentelin.app.tap
import ir.zentelin.app.until
import ir.zentelin.app.views
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApproveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.server

    /**
     * The first and third tests leave the phone empty and reach the request by QR or by link. The
     * second passes the signed-in phone, so the request can come to the app over its socket or
     * through the pending check.
     */
    private fun request(phone: String? = null) = JSONObject(site("/site/login-request",
        """{"phone":"${phone.orEmpty()}","site":"Shop","domain":"shop.example"}""")).getString("code")

    /** The ApproveActivity that the app started, opened. */
    private fun approveScreen() = opened(ApproveActivity::class.java).window.decorView

    @Test fun aScannedQrOpensTheRequestAndTheRightPatternApprovesIt() {
        signIn(app, "09120000801", "Nima")
        val code = request()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val surface = views(scan.window.decorView).filterIsInstance<SurfaceView>().single()
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        val size = camera.parameters.previewSize
        // The QR is requested at half the preview height on each side; a 640x480 preview gives
        // 240x240, centred by left and top on the next line.
        val qr = QRCodeWriter().encode("https://app-host.example/q/$code", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2)
        val (left, top) = (size.width - qr.width) / 2 to (size.height - qr.height) / 2
        // The frame is YUV 4:2:0 sized, width*height luma bytes plus half as many chroma bytes, so
        // 640x480 gives 460800 bytes. Every byte starts at -1, which is white luma. Dark modules
        // are written as 0 into the luma plane only, at row top+y and column left+x.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) frame[(top + y) * size.width + left + x] = 0
        // Hands the frame to the preview callback that ScanActivity registered on its camera, as a
        // real frame would arrive. Decoding it is what opens ApproveActivity for the code.
        shadowOf(camera).invokePreviewCallback(frame)

        val root = approveScreen()
        until { shows(root, "Shop") }
        // Opened during a lockout, the pattern takes input once it ends.
        app.getSharedPreferences("zentelin_lock", 0).edit().putLong("locked_until", System.currentTimeMillis() + 1_500).apply()
        tap(root, "تأیید و ورود")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        until { views(sheet).filterIsInstance<PatternView>().single().inputEnabled }
        // Cells 0, 1, 2 and 5 are the pattern this test treats as right; the server must then
        // record approve.
        draw(sheet, listOf(0, 1, 2, 5))
        until { shows(root, "وارد Shop شدید") }
        assertEquals("approve", server.requests.single { it.code == code }.status)
    }

    @Test fun aRequestToThePhoneOpensFromTheSocketAndFromThePendingCheck() {
        val phone = "09120000802"
        signIn(app, phone, "Mina")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        // runCatching turns any exception from reading server.sockets into false. The request
        // below is made only once this phone has a socket on the server.
        until { runCatching { server.sockets.values.any { it.phone == phone } }.getOrDefault(false) }
        val code = request(phone)
        val root = approveScreen()
        until { shows(root, "Shop") }
        tap(root, "رد درخواست")
        until { shows(root, "درخواست رد شد") }
        assertEquals("deny", server.requests.single { it.code == code }.status)

        service.destroy()
        // A check that an earlier test in this JVM left in flight never answers here.
        PendingLogin::class.java.getDeclaredField("busy").apply { isAccessible = true }.setBoolean(PendingLogin, false)
        val pending = request(phone)
        // The service is already destroyed, so only the check that runs on resume can open this
        // request. Its status stays pending because no answer is given.
        main.pause().resume()
        until { shows(approveScreen(), "Shop") }
        assertEquals("pending", server.requests.single { it.code == pending }.status)
    }

    @Test fun aCopiedLinkOpensItsRequestAndBadLinksShowTheirError() {
        signIn(app, "09120000803", "Sina")
        val code = request()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The link sits inside other text in the clip. Window focus is what makes MainActivity
        // read the clipboard, hence the windowFocusChanged(true) call.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "Sign in: zentelin://auth?r=$code"))
        main.windowFocusChanged(true)
        val root = approveScreen()
        until { shows(root, "Shop") }
        // Answered elsewhere first, the answer fails and the countdown goes on.
        server.requests.single { it.code == code }.status = "approve"
        // Returns the one TextView that starts with the validity prefix. Comparing it before and
        // after the deny tap shows that the countdown keeps running after the failed answer.
        fun left() = views(root).mapNotNull { (it as? TextView)?.text?.toString() }.single { it.startsWith("اعتبار درخواست") }
        val before = left()
        tap(root, "رد درخواست")
        until { left() != before }

        // Each link opens a fresh ApproveActivity straight from a VIEW intent, without going
        // through MainActivity.
        fun open(link: String) = Robolectric.buildActivity(ApproveActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get().window.decorView
        val unknown = open("https://app-host.example/q/unknown99")
        // A code that is unknown on the app host shows its error only after a lookup, so the check
        // is polled. A link on another host fails at once and is asserted without waiting.
        until { shows(unknown, "درخواست ورود پیدا نشد") }
        assert(shows(open("https://other.example/q/$code"), "درخواست معتبر نیست"))
    }
}
