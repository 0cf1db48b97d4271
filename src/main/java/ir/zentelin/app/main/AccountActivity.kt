/*
 * Shows an account screen under a fixed back bar, and swaps its content area between a list tab
 * and a single-account tab. Which tab appears depends on the stored accounts and the optional
 * phone extra. onCreate builds the layout, picks the first mode and then subscribes to Events. On
 * "account" events onEvent recomputes the mode, and it passes every event to the current tab.
 * onResume and onActivityResult are forwarded to that tab too, and onDestroy unsubscribes.
 */
package ir.zentelin.app.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zentelin.app.R
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.row

/**
 * A minimal host used to act on a single account, or to choose between several. The effective mode
 * is derived from the stored accounts whenever an account event arrives; if the required accounts
 * are gone it closes itself.
 */
class AccountActivity : HostActivity() {
    /**
     * Null when the activity starts without the extra, which lets refreshMode choose between the
     * list and the only-account view.
     */
    private var phone: String? = null
    private lateinit var content: LinearLayout

    private var tab: Tab? = null
    /**
     * Mode key: "list", "only:<phone>" or "one:<phone>". It starts empty so the first refreshMode
     * always differs from it and builds a tab.
     */
    private var mode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here returns before content is assigned, so refreshMode and the listener are
        // never reached.
        if (!Store.signedIn(this)) {
            finish()
            return
        }
        Palette.applyTo(this)
        phone = intent.getStringExtra(EXTRA_PHONE)

        content = column()
        val root = column().apply {
            setBackgroundColor(Palette.bg)
            addView(row().apply {
                setPadding(dp(8), 0, dp(8), 0)
                addView(iconButton(R.drawable.ic_back, "بازگشت") { finish() })
            }, lp(height = this@AccountActivity.dp(56)))
            addView(content, lp(height = 0, weight = 1f))
        }
        setContentView(root)
        // Must run after content is assigned, because it adds the tab's view to it.
        refreshMode()
        Events.listen(onEvent)
    }

    /**
     * The mode is recomputed first, so an account event reaches the newly built tab when the mode
     * changed.
     */
    private val onEvent: (String) -> Unit = { event ->
        if (event == "account") refreshMode()
        tab?.onEvent(event)
    }

    private fun refreshMode() {
        val accounts = Store.accounts(this)
        val chosen = phone
        // Example: no extra and a single stored account gives "only:<that phone>". An extra whose
        // account was removed gives null, and the activity closes.
        val next = when {
            accounts.isEmpty() -> null
            chosen == null -> if (accounts.size == 1) "only:${accounts[0].phone}" else "list"
            accounts.any { it.phone == chosen } -> "one:$chosen"
            else -> null
        }
        if (next == null) {
            finish()
            return
        }
        // An unchanged mode keeps the existing tab and its views, so repeated account events don't
        // rebuild the screen.
        if (next == mode) return
        mode = next
        tab = when {
            next == "list" -> AccountsTab(this)
            next.startsWith("only:") -> AccountTab(this, next.removePrefix("only:"), true)
            else -> AccountTab(this, next.removePrefix("one:"), false)
        }
        content.removeAllViews()
        content.addView(tab!!.view, lp(height = ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onResume() {
        super.onResume()
        tab?.onShown()
    }

    override fun onDestroy() {
        // Unsubscribing stops later events from reaching this destroyed activity and its tab.
        Events.unlisten(onEvent)
        super.onDestroy()
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        tab?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val EXTRA_PHONE = "phone"

        /**
         * Passing a phone makes refreshMode pick "one:" mode while that account exists.
         */
        fun intent(context: Context, phone: String): Intent =
            Intent(context, AccountActivity::class.java).putExtra(EXTRA_PHONE, phone)
    }
}
