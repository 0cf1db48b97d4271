package ir.zentelin.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import ir.zentelin.app.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import java.io.File
import java.time.Duration

/**
 * The start (README): boots the real ZentelinApp and the launcher MainActivity under Robolectric,
 * then does the user's part from standard input, a line a step: tap TEXT, type TEXT, draw DOTS,
 * notice TEXT, back, wait MS, screen, shot FILE. Activities that the app starts are created on top;
 * finished ones are dropped. Services that it starts are created and handed each intent; the
 * system's permission dialog and settings pages are answered "allow"; the address book holds the
 * entries of the setting zentelin.contacts (NAME:PHONE, comma separated).
 * Run by `mvn -q test -Pstart`, never by the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Start.FullScreen::class])
class Start {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val answered = HashSet<Any>()

    @Test fun run() {
        AddressBook.entries = System.getProperty("zentelin.contacts").orEmpty().split(',').filter { ':' in it }
            .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        Robolectric.buildContentProvider(AddressBook::class.java).create("com.android.contacts")
        stack += Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val input = java.io.FileInputStream(java.io.FileDescriptor.`in`).bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            when (verb) {
                "tap" -> tap(arg)
                "type" -> (windows().firstNotNullOfOrNull { it.findFocus() } as? EditText)
                    ?.let { it.text.insert(it.selectionEnd.coerceAtLeast(0), arg) } ?: println("no field has focus")
                "draw" -> draw(windows().first(), arg.split(' ').map(String::toInt))
                "notice" -> notice(arg)
                "back" -> top.onBackPressed()
                "wait" -> pass(arg.toLong())
                "screen" -> screen()
                "shot" -> shot(File(arg))
                else -> println("unknown step: $line")
            }
            settle()
        }
        stack.asReversed().forEach { it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
    }

    /** Runs what is due on the main looper, opens activities the app started, drops finished ones. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val service = shadowOf(app).nextStartedService
            if (service != null) {
                val name = service.component?.className ?: continue
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), service).create()
                }
                controller.withIntent(service).startCommand(0, services.size)
                continue
            }
            shadowOf(app).nextStoppedService?.component?.className?.let { services.remove(it)?.destroy(); continue }
            val asked = stack.lastOrNull()?.let { shadowOf(it.get()).lastRequestedPermission }
            if (asked != null && answered.add(asked)) {
                val names = asked.requestedPermissions
                shadowOf(app).grantPermissions(*names)
                top.onRequestPermissionsResult(asked.requestCode, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
                continue
            }
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                val name = next.component?.className
                if (name == null) { system(next); continue }
                val cls = Class.forName(name).asSubclass(Activity::class.java)
                // As on a phone, the screen below stops only once the new one has started, so the app
                // never seems to leave the foreground (which would lock it).
                val below = stack.lastOrNull()?.pause()
                stack += Robolectric.buildActivity(cls, next).setup()
                below?.stop()
                continue
            }
            val done = stack.lastOrNull { it.get().isFinishing || it.get().isDestroyed } ?: break
            val wasTop = done === stack.last()
            stack.remove(done)
            if (!done.get().isDestroyed) done.pause()
            if (wasTop && stack.isNotEmpty()) {
                // A screen started for a result hands it back, as the system does.
                val result = shadowOf(done.get())
                runCatching { shadowOf(stack.last().get()).receiveResult(done.intent, result.resultCode, result.resultIntent) }
                stack.last().restart().resume()
            }
            if (!done.get().isDestroyed) done.stop().destroy()
            if (stack.isEmpty()) { println("the app is closed"); System.out.flush(); return }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Another app's screen opens nothing here; a settings page for the battery exemption or for
     * full-screen notices is answered "allow", and the user comes back to the screen that opened it.
     */
    private fun system(intent: android.content.Intent) {
        when (intent.action) {
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT -> FullScreen.allowed = true
            else -> return
        }
        stack.last().pause().stop().restart().resume()
    }

    /** Full-screen notices, which this host always refuses, are allowed once their settings page was answered. */
    @Implements(NotificationManager::class)
    class FullScreen : ShadowNotificationManager() {
        @Implementation protected fun canUseFullScreenIntent() = allowed
        companion object { var allowed = false }
    }

    /** Lets the app's threads run in real time while the main looper's clock follows. */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            settle()
        }
    }

    /** Root views of the windows shown, the topmost first (dialogs, sheets and popups over the activity). */
    private fun windows(): List<View> {
        val views = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        val own = views.filter { activityOf(it.context) === top }
        return (own.ifEmpty { listOf(top.window.decorView) }).asReversed()
    }

    private fun activityOf(c: android.content.Context?): Activity? =
        c as? Activity ?: (c as? android.content.ContextWrapper)?.let { activityOf(it.baseContext) }

    private fun label(v: View): String? =
        (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString()

    private fun tap(text: String) {
        for (root in windows()) {
            val all = views(root).filter { it.isShown }
            // A control labelled so (a button's content description) goes before a caption beside it.
            val hit = all.lastOrNull { it.isClickable && label(it)?.trim() == text } ?: all.lastOrNull { label(it)?.trim() == text }
                ?: all.lastOrNull { label(it)?.contains(text) == true }
                ?: continue
            var target: View = hit
            while (!target.isClickable && target.parent is View) target = target.parent as View
            touch(hit, target)
            return
        }
        println("nothing shows: $text")
    }

    /** A finger down and up at the middle of the view, so touch listeners and clicks both run. */
    private fun touch(hit: View, target: View) {
        val at = IntArray(2).also { hit.getLocationInWindow(it) }
        val x = at[0] + hit.width / 2f
        val y = at[1] + hit.height / 2f
        val root = hit.rootView
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        val handled = root.dispatchTouchEvent(down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
        if (!handled) target.performClick()
    }

    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Taps the action of a posted notification with that title, or else the notification showing that text. */
    private fun notice(text: String) {
        val all = notices()
        all.firstNotNullOfOrNull { n -> n.actions?.firstOrNull { it.title?.toString() == text }?.actionIntent }?.send()
            ?: all.firstOrNull { n -> listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.contains(text) == true } }
                ?.contentIntent?.send()
            ?: println("no notice shows: $text")
    }

    private fun screen() {
        for (n in notices()) println("notice: " + listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE),
            n.extras.getCharSequence(Notification.EXTRA_TEXT), *n.actions.orEmpty().map { "[${it.title}]" }.toTypedArray()).joinToString(" · "))
        println("== " + top.javaClass.name)
        for (root in windows().asReversed()) {
            val all = views(root).filter { it.isShown }
            for (v in all) (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { println(it) }
        }
        System.out.flush()
    }

    private fun shot(file: File) {
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (v in windows().asReversed()) v.draw(canvas)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot $file")
    }
}
