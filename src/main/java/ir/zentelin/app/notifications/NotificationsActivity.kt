/*
 * Hosts a NotificationsTab below a 56dp header with a back button, and finishes at once when
 * nobody is signed in. While alive, it forwards global events to the tab, maps resume and pause to
 * onShown and onHidden, and lets the tab consume back presses first. Leaving reopens MainActivity
 * when this screen is the task root.
 */
package ir.zentelin.app.notifications

import android.content.Intent
import android.os.Bundle
import ir.zentelin.app.R
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store
import ir.zentelin.app.main.HostActivity
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.ui.MATCH
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.WRAP
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.row

/**
 * صفحهٔ اعلان‌ها: سرِ عنوان با دکمهٔ بازگشت و زیر آن زبانهٔ اعلان‌ها.
 */
class NotificationsActivity : HostActivity() {

    /**
     * Stays null when onCreate exits at the sign-in check, which is why every later use goes
     * through ?.
     */
    private var tab: NotificationsTab? = null

    // رویدادهای سراسری به زبانه فرستاده می‌شوند.
    private val onEvent: (String) -> Unit = { tab?.onEvent(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.signedIn(this)) { finish(); return }
        Palette.applyTo(this)

        val root = column().apply { setBackgroundColor(Palette.bg) }
        // سرِ عنوان.
        root.addView(row().apply {
            setPadding(dp(8), 0, dp(8), 0)
            addView(iconButton(R.drawable.ic_back, "بازگشت") { leave() })
            addView(label("اعلان\u200cها", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f),
                lp(WRAP).margins(end = this@NotificationsActivity.dp(4)))
        }, lp(MATCH, dp(56)))

        // بدنه.
        val t = NotificationsTab(this)
        tab = t
        // Height 0 with weight 1 gives the tab all the space below the header.
        root.addView(t.view, lp(MATCH, 0, 1f))
        setContentView(root)
        // The same lambda instance stored in onEvent is passed to unlisten in onDestroy.
        Events.listen(onEvent)
    }

    override fun onResume() { super.onResume(); tab?.onShown() }
    override fun onPause() { super.onPause(); tab?.onHidden() }
    override fun onDestroy() { Events.unlisten(onEvent); super.onDestroy() }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // اگر زبانه بازگشت را به کار نبرد، صفحه بسته می‌شود.
        if (tab?.onBack() == true) return
        leave()
    }

    /**
     * اگر این صفحه ریشهٔ task باشد، پیش از بستن، صفحهٔ اصلی باز می‌شود.
     */
    private fun leave() {
        // Without this, closing a root screen would end the task rather than return to the main
        // screen.
        if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
