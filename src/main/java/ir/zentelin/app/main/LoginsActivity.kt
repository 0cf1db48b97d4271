/*
 * Standalone screen for LoginsTab. It finishes at once when not signed in; otherwise it builds a
 * 56dp header with back button and title above the tab. Resume, pause, back presses and Events
 * broadcasts are then forwarded to the tab. The Events listener is added at the end of onCreate
 * and removed in onDestroy.
 */
package ir.zentelin.app.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import ir.zentelin.app.R
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.row

/** Full-screen host for [LoginsTab]; an optional phone extra is passed on
 *  to the tab. */
class LoginsActivity : HostActivity() {
    private lateinit var tab: LoginsTab
    /**
     * Kept in a field so the same lambda instance is given to listen and unlisten; it reads tab
     * only when called.
     */
    private val onEvent: (String) -> Unit = { tab.onEvent(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves tab uninitialized, which is why the lifecycle overrides below
        // check ::tab.isInitialized.
        if (!Store.signedIn(this)) { finish(); return }
        Palette.applyTo(this)
        val root = column().apply {
            setBackgroundColor(Palette.bg)
            addView(row().apply {
                setPadding(dp(8), 0, dp(8), 0)
                addView(iconButton(R.drawable.ic_back, "بازگشت") { finish() })
                addView(label("ورود به سایت‌ها", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(0, 0, this@LoginsActivity.dp(4)))
            }, lp(height = this@LoginsActivity.dp(56)))
            tab = LoginsTab(this@LoginsActivity, intent.getStringExtra(EXTRA_PHONE))
            // Zero height with weight 1 lets the tab fill everything below the fixed-height
            // header.
            addView(tab.view, lp(height = 0, weight = 1f))
        }
        setContentView(root)
        // Registered only after tab is assigned, so an incoming event never reaches an
        // uninitialized tab.
        Events.listen(onEvent)
    }

    override fun onResume() { super.onResume(); if (::tab.isInitialized) tab.onShown() }
    override fun onPause() { super.onPause(); if (::tab.isInitialized) tab.onHidden() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (::tab.isInitialized && tab.onBack()) return; super.onBackPressed() }
    override fun onDestroy() { Events.unlisten(onEvent); super.onDestroy() }

    companion object {
        private const val EXTRA_PHONE = "phone"
        fun intent(context: Context, phone: String?) =
            Intent(context, LoginsActivity::class.java).apply {
                // With a null phone no extra is stored, so getStringExtra in onCreate yields null
                // and the tab gets no phone.
                phone?.let { putExtra(EXTRA_PHONE, it) }
            }
    }
}
