/*
 * Broadcasts data-change event names to registered listeners. emit may be called from any thread;
 * it posts delivery to the main looper, so listeners run later on the main thread, not inside
 * emit.
 */
package ir.zentelin.app.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

// رویداد داده — صفحات گوش می‌دهند و خودشان می‌فهمند کدام زیرمجموعه عوض شده.
object Events {
    const val CONTACTS = "contacts"
    const val INBOX = "inbox"
    const val MEETING = "meeting"
    const val PROFILE = "profile"
    const val CALENDAR = "calendar"
    const val CALLS = "calls"
    const val SETTINGS = "settings"
    const val ACCOUNT = "account"
    const val LOGINS = "logins"
    private val main = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write set lets a listener unlisten during delivery, and it stores the same
     * lambda instance only once.
     */
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()

    fun listen(listener: (String) -> Unit) { listeners.add(listener) }
    fun unlisten(listener: (String) -> Unit) { listeners.remove(listener) }
    fun emit(event: String) { main.post { listeners.forEach { it(event) } } }
}
