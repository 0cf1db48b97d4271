/*
 * Shows every connected site grouped by account, each with one switch that turns its notifications
 * on or off. onCreate builds a fixed header and a scrolling page, then calls load, which fills the
 * list area with a loading, error, empty or grouped state. load, failed and render each clear the
 * list first, so retrying replaces the previous state rather than adding to it. Each row keeps its
 * own current connection in a local variable that the switch callback updates, and reverts if
 * saving fails.
 */
package ir.zentelin.app.notifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Connection
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Snack
import ir.zentelin.app.ui.ToggleView
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.groupLabel
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.rowDivider
import ir.zentelin.app.ui.siteIcon
import ir.zentelin.app.util.Fa

/**
 * Per-connected-site notification preferences. Each connected site can be
 * switched on or off; the switch drives both delivery channels at once.
 */
class SiteNotificationsActivity : Activity() {

    /**
     * The scrolling content column; it holds the intro text above the list.
     */
    private lateinit var page: LinearLayout
    /**
     * The only container that load, failed and render rewrite.
     */
    private lateinit var list: LinearLayout

    companion object {
        /**
         * Callers start this screen with this intent; it carries no extras.
         */
        fun intent(context: Context) = Intent(context, SiteNotificationsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.applyTo(this)
        val root = column().apply {
            setBackgroundColor(Palette.bg)
            val bar = row().apply {
                setPadding(dp(8), 0, dp(8), 0)
                addView(iconButton(R.drawable.ic_back, "بازگشت") { finish() })
                addView(
                    label("اعلان سایت‌ها", 15f, Palette.text, weight = W.BOLD),
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(4))
                )
            }
            // The header bar has a fixed height, so only the area below it scrolls.
            addView(bar, lp(height = dp(56)))
            page = column().apply { setPadding(dp(12), 0, dp(12), dp(32)) }
            page.addView(
                label(
                    "مشخص کنید کدام سایت‌ها برایتان اعلان بفرستند. با خاموش کردن یک سایت، دیگر هیچ پیامی از آن نمی‌رسد.",
                    13f, Palette.muted, lineSpacing = 1.7f
                ).apply { setPadding(dp(8), 0, dp(8), 0) },
                lp().margins(top = dp(4))
            )
            // list must be assigned before load runs at the end of onCreate, because load clears
            // it straight away.
            list = column()
            page.addView(list, lp().margins(top = dp(12)))
            // A height of 0 with weight 1 lets the scroll view take all the height left under the
            // bar.
            addView(
                ScrollView(this@SiteNotificationsActivity).apply {
                    isVerticalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(page)
                },
                lp(height = 0, weight = 1f)
            )
        }
        setContentView(root)
        load()
    }

    // ---- Loading ----
    private fun load() {
        // Clearing first means a retry from the error view replaces that view instead of stacking
        // under it.
        list.removeAllViews()
        list.addView(
            label("در حال بارگذاری…", 13f, Palette.muted, gravity = Gravity.CENTER),
            lp().margins(top = dp(48))
        )
        // The work block reads accounts through the application context, not the activity.
        val context = applicationContext
        Async.run(this, {
            // Pair each account with its connections.
            Store.accounts(context).map { acct -> acct to Api.client.connections(acct) }
        }) { result ->
            result.onSuccess(::render)
            result.onFailure { failed(Async.message(it)) }
        }
    }

    /**
     * The retry button calls load again, which goes back through the loading state.
     */
    private fun failed(message: String) {
        list.removeAllViews()
        list.addView(
            column(gravity = Gravity.CENTER_HORIZONTAL).apply {
                addView(label(message, 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f), lp())
                addView(
                    button("دوباره", FButton.Kind.SOFT) { load() },
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(top = dp(16))
                )
            },
            lp().margins(top = dp(48))
        )
    }

    private fun render(all: List<Pair<Account, List<Connection>>>) {
        list.removeAllViews()
        // The empty state is shown only when no account has any connection, even if accounts
        // exist.
        val hasAny = all.any { it.second.isNotEmpty() }
        if (!hasAny) {
            list.addView(
                column(gravity = Gravity.CENTER_HORIZONTAL).apply {
                    addView(ringIcon(R.drawable.ic_globe, Palette.muted, 72, 26))
                    addView(
                        label("به سایتی وصل نیستید", 15f, Palette.text, weight = W.BOLD, gravity = Gravity.CENTER),
                        lp().margins(top = dp(18))
                    )
                    addView(
                        label(
                            "وقتی با فینگت وارد سایتی شوید، تنظیم پیام‌هایش این‌جا می‌آید.",
                            13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f
                        ).apply { setPadding(dp(24), 0, dp(24), 0) },
                        lp().margins(top = dp(6))
                    )
                },
                lp().margins(top = dp(72))
            )
            return
        }
        // multi depends on the number of accounts, not on how many have connections. With two
        // accounts where one has none, only one group appears, yet it still gets the per-account
        // heading.
        val multi = all.size > 1
        for ((account, connections) in all) {
            if (connections.isEmpty()) continue
            // An account heading uses the account name, or the formatted phone when the name is
            // blank; a single account gets a generic heading instead.
            val heading = if (multi) "حساب " + account.name.ifBlank { Fa.phone(account.phone) } else "سایت‌های وصل"
            list.addView(
                groupLabel(heading),
                lp().margins(top = dp(22), bottom = dp(2))
            )
            // Dividers go only between rows of the same account, so no divider appears before a
            // group heading.
            connections.forEachIndexed { index, connection ->
                if (index > 0) list.addView(rowDivider())
                list.addView(siteRow(account, connection), lp())
            }
        }
    }

    /**
     * Builds one site row whose switch saves the setting for this account and connection.
     */
    private fun siteRow(account: Account, initialConnection: Connection): View {
        // Mutable because the switch callback replaces it with the optimistic copy, then with the
        // server result or the earlier value.
        var connection = initialConnection
        val row = row(gravity = Gravity.CENTER_VERTICAL).apply {
            setPadding(dp(8), dp(12), dp(8), dp(12))
            minimumHeight = dp(64)
            background = pressable(null, dpf(14f))
            isClickable = true
        }
        row.addView(siteIcon(connection.iconUrl, 38))

        row.addView(
            column().apply {
                addView(
                    label(
                        connection.siteName, 14f, Palette.text,
                        weight = W.MEDIUM, lineSpacing = 1.2f
                    ).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    lp()
                )
                addView(
                    label(connection.domain, 12f, Palette.faint, lineSpacing = 1.2f).apply {
                        textDirection = View.TEXT_DIRECTION_LTR
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    },
                    lp().margins(top = dp(4))
                )
            },
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(14), end = dp(12))
        )

        // The switch starts from the connection's combined notifications flag.
        val toggle = ToggleView(this).apply {
            set(connection.notifications, false)
        }
        row.addView(toggle)

        // Keep the accessibility descriptions in sync with the current
        // connection state.
        fun syncLabels() {
            // Both labels read the current connection, so they are rebuilt after every change to
            // it.
            toggle.contentDescription = "اعلان‌های ${connection.siteName}"
            row.contentDescription = if (connection.notifications) {
                "${connection.siteName}، اعلان روشن"
            } else {
                "${connection.siteName}، اعلان خاموش"
            }
        }
        syncLabels()

        // One switch sets both push and email to the same value, so a site never has only one
        // channel on from this screen.
        toggle.onChange = { on ->
            // Optimistically reflect the tap before the request completes.
            val previous = connection
            connection = connection.copy(notifications = on, promotions = on)
            syncLabels()
            Async.run(this, { Api.client.setConnectionNotifications(account, previous, on, on) }) { result ->
                result.onSuccess {
                    // The server result becomes the new state of the row.
                    connection = it
                    syncLabels()
                }
                result.onFailure { throwable ->
                    // Revert the optimistic change and report the failure.
                    connection = previous
                    // The switch is set back by hand, since it already shows the tapped value.
                    toggle.set(previous.notifications)
                    syncLabels()
                    Snack.show(
                        this,
                        Async.message(
                            throwable,
                            "تنظیم ذخیره نشد؛ دوباره امتحان کنید"
                        ),
                        true
                    )
                }
            }
        }
        // Tapping anywhere on the row flips the switch.
        row.setOnClickListener { toggle.toggle() }
        // The row is returned unattached; render adds it to the list.
        return row
    }
}
