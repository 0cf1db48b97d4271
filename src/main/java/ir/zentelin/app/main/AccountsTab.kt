/*
 * Builds a scrolling pane with a fixed explanatory header above one column, `list`, that render()
 * clears and refills from Store each time. The refill adds one row per saved account, an add row,
 * a summary row for approved site logins and a sign-out-all row. Rendering runs at construction,
 * on every onShown and on "account", "logins" or "profile" events, so the pane follows the store
 * by rebuilding rather than diffing. Account rows open AccountActivity for that phone, and the
 * logins row opens LoginsActivity with no phone.
 */
package ir.zentelin.app.main

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.chevron
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.hairline
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.listRow
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.space
import ir.zentelin.app.util.Fa
import kotlin.math.max

/** Accounts pane: the saved accounts, an add row, website logins and
 *  sign out of all accounts. */
class AccountsTab(override val activity: HostActivity) : Tab(activity) {
    /**
     * The only container render() touches; the header views around it are built once and never
     * rebuilt.
     */
    private val list = activity.column()
    override val view: View = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(activity.column().apply {
            setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(32))
            addView(activity.column().apply {
                setPadding(activity.dp(8), 0, activity.dp(8), 0)
                addView(activity.label("با هر کدام از این شماره‌ها می‌توانید وارد سایت‌ها شوید. هنگام ورود، فینگت می‌پرسد با کدام.", 13f, Palette.muted, lineSpacing = 1.7f),
                    lp())
            }, lp().margins(activity.dp(4)))
            addView(list, lp().margins(activity.dp(18)))
        })
    }

    init {
        // Property initializers run before init, so list is already attached inside the scroll
        // view when this first render fills it.
        render()
    }

    override fun onShown() = render()

    override fun onEvent(event: String) {
        if (event == "account" || event == "logins" || event == "profile") render()
    }

    private fun render() {
        // Without this clear, every event or onShown would append a second copy of all rows.
        list.removeAllViews()
        Store.accounts(activity).forEachIndexed { i, account ->
            if (i > 0) list.addView(divider())
            list.addView(accountRow(account), lp())
        }
        // Added even when there are no accounts, so the add row always has a hairline above it.
        list.addView(divider())
        list.addView(addRow(activity, 48), lp())

        // Only approved logins are counted; unapproved entries affect neither the count nor the
        // latest time.
        val approvedLogins = Store.allLogins(activity).filter { it.item.approved }
        list.addView(activity.space(activity.dp(18)))
        list.addView(activity.listRow(
            R.drawable.ic_globe,
            "ورود به سایت‌ها",
            if (approvedLogins.isEmpty()) "سایت‌هایی که با فینگت واردشان می‌شوید این‌جا می‌آیند."
            else "${Fa.digits(approvedLogins.size)} ورود · آخرین: ${Fa.ago(approvedLogins.first().item.at)}",
            activity.chevron(),
            onClick = { activity.startActivity(LoginsActivity.intent(activity, null)) }
        ))
        list.addView(activity.space(activity.dp(26)))
        list.addView(activity.listRow(
            R.drawable.ic_logout,
            "خروج از همه‌ی حساب‌ها",
            tint = Palette.danger,
            onClick = { confirmSignOutAll(activity) }
        ))
    }

    private fun divider() = activity.hairline().apply {
        // Height is at least 1 pixel: if dp(0.75f) comes out as 0 on a low-density screen, max
        // still keeps the hairline visible.
        layoutParams = lp(height = max(1, activity.dp(0.75f)))
            .margins(0, 0, activity.dp(70), activity.dp(8))
    }

    private fun accountRow(account: Account): View {
        return activity.row().apply {
            setPadding(activity.dp(8), activity.dp(14), activity.dp(8), activity.dp(14))
            background = activity.pressable(null, activity.dpf(14f))
            isClickable = true
            // Spoken label joins the raw name and formatted phone, even when the visible name
            // falls back for a blank name.
            contentDescription = "${account.name}، ${Fa.phone(account.phone)}"
            setOnClickListener { activity.startActivity(AccountActivity.intent(activity, account.phone)) }

            addView(AvatarView(activity).apply {
                this.set(account.name, Store.avatar(activity, account.phone))
            }, lp(activity.dp(48), activity.dp(48)))
            addView(activity.column().apply {
                // A blank name shows a fallback label; long names stay on one line and end in an
                // ellipsis.
                addView(activity.label(account.name.ifBlank { "بی‌نام" }, 15f, Palette.text,
                    W.BOLD, lineSpacing = 1.2f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, lp())
                addView(phoneLabel(activity, account.phone, 13f), lp().margins(activity.dp(5)))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(0, 0, activity.dp(14), activity.dp(8)))
            val loginCount = Store.logins(activity, account.phone).count { it.approved }
            // Accounts with no approved logins show no count, only the chevron.
            if (loginCount > 0)
                addView(activity.label("${Fa.digits(loginCount)} ورود", 12f, Palette.faint,
                    lineSpacing = 1.2f), lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(0, 0, 0, activity.dp(8)))
            addView(activity.chevron())
        }
    }
}
