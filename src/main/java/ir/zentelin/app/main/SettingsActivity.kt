/*
 * Hosts one SettingsTab under a 56dp header with a back button and title, and forwards every name
 * from Events to that tab. The same listener object is registered once the tab exists and
 * unregistered in onDestroy. A signed-out user gets an early finish with no tab built.
 */
package ir.zentelin.app.main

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

/**
 * Settings screen: a thin chrome (back button, title) over one [SettingsTab],
 * which also receives the app's events while the screen exists.
 */
class SettingsActivity : HostActivity() {

    private lateinit var tab: SettingsTab

    /**
     * Kept in a field so that listen and unlisten receive the same object. It reads tab only when
     * an event arrives.
     */
    private val onEvent: (String) -> Unit = { name -> tab.onEvent(name) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes at once when there is no signed-in session.
        if (!Store.signedIn(this)) {
            // Returning here leaves tab unassigned and no listener registered.
            finish(); return
        }

        Palette.applyTo(this)

        val root = column().apply { setBackgroundColor(Palette.bg) }

        root.addView(row().apply {
            setPadding(dp(8), 0, dp(8), 0)
            addView(this@SettingsActivity.iconButton(R.drawable.ic_back, "بازگشت") { finish() })
            addView(
                this@SettingsActivity.label(
                    "تنظیمات",
                    15f,
                    Palette.text,
                    W.BOLD,
                    lineSpacing = 1.2f,
                ),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = this@SettingsActivity.dp(4)),
            )
        }, lp(height = dp(56)))

        tab = SettingsTab(this)
        // Zero height with weight 1 makes the tab fill everything below the header.
        root.addView(tab.view, lp(height = 0, weight = 1f))

        setContentView(root)
        // Registration comes after tab is assigned, so a forwarded event never reaches an
        // uninitialized lateinit.
        Events.listen(onEvent)
    }

    override fun onResume() {
        super.onResume()
        // The check covers the early return in onCreate, where tab is never set.
        if (this::tab.isInitialized) {
            tab.onShown()
        }
    }

    override fun onDestroy() {
        // This also runs after the signed-out early return, where listen was never called.
        Events.unlisten(onEvent)
        super.onDestroy()
    }
}
