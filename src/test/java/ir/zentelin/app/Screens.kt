package ir.zentelin.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import ir.zentelin.app.data.HttpBackend
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.data.Store
import ir.zentelin.app.data.VerifyResult
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.lock.PatternView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers shared by the screen tests: walking a view tree, tapping, waiting, signing in. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun field(root: View) = views(root).filterIsInstance<EditText>().last { it.isShown }

fun shows(root: View, text: String) = views(root).any { it.isShown && (it as? TextView)?.text?.toString() == text }

fun tap(root: View, text: String) {
    var v = views(root).last { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription == text) }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

/** Draws [dots] with one finger on the pattern grid shown in [root]. */
fun draw(root: View, dots: List<Int>) {
    until { views(root).any { it is PatternView && it.isShown && it.width > 0 } }
    val grid = views(root).filterIsInstance<PatternView>().last { it.isShown }
    val cell = grid.width / 3f
    fun touch(action: Int, dot: Int) = grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0))
    touch(MotionEvent.ACTION_DOWN, dots.first())
    dots.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, dots.last())
}

/** Runs the main looper, its clock moving with the real one, until [done], for up to 15 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Waits for the app to start an activity of [type], passing over the others it started, and opens it. */
fun <T : Activity> opened(type: Class<T>): T {
    val app = RuntimeEnvironment.getApplication()
    var started: Intent? = null
    until { started = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == type.name } ?: started; started != null }
    return Robolectric.buildActivity(type, started).setup().get()
}

/** Puts the app in the background: AppLock.foreground is static, and an earlier test in this JVM may have left an activity started. */
fun leaveApp() = AppLock.Tracker().onActivityStopped(Robolectric.buildActivity(Activity::class.java).get())

/** Registers [phone] with the stand-in server, without keeping its session on this device. */
fun register(app: Context, phone: String, name: String): VerifyResult.SignedIn {
    val server = StandIn.server // started here, before the first request
    val http = HttpBackend(app)
    http.requestOtp(phone)
    return http.verify(phone, server.otps.getValue(phone), name) as VerifyResult.SignedIn
}

/** Signs [phone] in against the stand-in server and sets a pattern so the app lock lets screens open. */
fun signIn(app: Context, phone: String, name: String = "Test"): String {
    val signed = register(app, phone, name)
    Store.saveSession(app, signed.token, signed.profile)
    AppLock.save(app, listOf(0, 1, 2, 5), biometric = false)
    AppLock.markUnlocked()
    return signed.token
}

/** A site's POST to the stand-in server (/site/login-request, /site/message). */
fun site(path: String, json: String): String {
    val conn = URL("${StandIn.base}$path").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.outputStream.use { it.write(json.toByteArray()) }
    assertEquals(200, conn.responseCode)
    return conn.inputStream.bufferedReader().readText()
}

/** The phone's address book: [entries], a name and a number each. */
class AddressBook : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { entries.forEach { (name, phone) -> addRow(arrayOf(name, phone, null)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object { var entries = emptyList<Pair<String, String>>() }
}
