/*
 * Shows a scrollable, searchable list of stored site logins under day headings, covering every
 * account or only the one whose phone matches. The constructor builds the view tree once and
 * renders straight from Store; reload then fetches each in-scope account's history through
 * Api.client and writes back only histories that differ from what is stored. The list is redrawn
 * from Store when onEvent receives "logins", "profile" or "account". The search pill updates
 * query, and render keeps its last input in items so a query change can refilter without reading
 * Store again. Tapping a row opens a Sheet with that login's details.
 */
package ir.zentelin.app.main

import android.animation.LayoutTransition
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Channel
import ir.zentelin.app.data.LoginEvent
import ir.zentelin.app.data.Owned
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.PullRefresh
import ir.zentelin.app.ui.SearchPill
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.groupLabel
import ir.zentelin.app.ui.hairline
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rise
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.siteIcon
import ir.zentelin.app.ui.siteIconWithStatus
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Search

/**
 * Site logins of every stored account, or only of the account with [phone]
 * when it is non-null.
 */
class LoginsTab(override val activity: HostActivity, private val phone: String?) : Tab(activity) {

    /**
     * The column inside fills at least the viewport height because of isFillViewport, so the empty
     * and no-result views sit inside a full-height area.
     */
    private val scroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = true
    }
    /**
     * This pull-to-refresh wrapper is the tab's root view; its callback passes a completion
     * function to reload, which calls it once the request ends.
     */
    override val view: View = PullRefresh(activity, scroll) { reload(it) }
    private val list = activity.column()
    private val title = activity.label("ورودهای اخیر", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f)
    /**
     * Holds the total number of logins in scope, not the filtered count, and is blank when there
     * are none.
     */
    private val count = activity.label("", 12f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f)
    /**
     * Shows the number of matches only while the query has tokens.
     */
    private val resultLine = activity.label("", 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f)
    private val header = FrameLayout(activity).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    private val search: SearchPill
    /**
     * Latest text from the search pill; render reads it on every call.
     */
    private var query: String = ""
    /**
     * Last list given to render, reused when only the query changes.
     */
    private var items: List<Owned<LoginEvent>> = emptyList()
    /**
     * True only until the first render finishes, so only the first fill plays the rise animation
     * on rows.
     */
    private var animateNext = true

    init {
        // Each query change re-renders the cached items with a fade-in instead of reloading from
        // Store.
        search = SearchPill(activity, "جستجو در ورودها: سایت، شهر، مرورگر…") {
            query = it
            render(items, fanIn = true)
        }
        val column = activity.column().apply {
            setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(32))
        }

        val body = activity.column().apply { setPadding(activity.dp(4), 0, activity.dp(4), 0) }
        val headerRow = activity.row()
        headerRow.addView(title, lp(WRAP_CONTENT))
        headerRow.addView(count, lp(WRAP_CONTENT).margins(start = activity.dp(8)))
        // The title row is pinned to the right and centred vertically inside the 44dp header.
        header.addView(headerRow, frame(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.RIGHT))
        // The search covers the title row while it is open.
        search.covers = listOf(headerRow)
        search.onToggle = { open -> toggled(open) }
        header.addView(search, search.params(0, 4))
        body.addView(header, lp(height = activity.dp(44)).margins(top = activity.dp(4)))

        body.addView(resultLine, lp().margins(top = activity.dp(2), bottom = activity.dp(2)))

        body.addView(list, lp())
        column.addView(body, lp())

        // Newly arriving/removed rows glide into place rather than popping.
        column.layoutTransition = LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
            setDuration(220)
        }
        scroll.addView(column)

        // The first render uses stored data only; network data arrives later through onShown and
        // reload.
        render(stored())
    }


    /** Every stored login in scope: one account or all. */
    private fun stored(): List<Owned<LoginEvent>> = buildList {
        // Keeps the order of Store.allLogins; a null phone keeps every login.
        Store.allLogins(activity).forEach { if (phone == null || it.account.phone == phone) add(it) }
    }

    private fun toggled(open: Boolean) {
        if (open) scroll.smoothScrollTo(0, 0) // keep the field in view, above the rows
    }

    override fun onShown() = reload()

    /**
     * Fetches the login history of every account in scope and stores any that
     * changed. With [done] (a pull-to-refresh), [done] is called once the request
     * has finished and a failure is reported.
     */
    private fun reload(done: (() -> Unit)? = null) {
        // The background block reads Store through the application context rather than through the
        // activity.
        val appCtx = activity.applicationContext
        // The account list and all requests are built in one block, so an exception from any
        // account's request leaves no partial pairs to save.
        Async.run(activity, {
            Store.accounts(appCtx).filter { phone == null || it.phone == phone }
                .map { it to Api.client.logins(it) }
        }) { r ->
            if (r.isSuccess) {
                r.getOrThrow().forEach { (account, logins) ->
                    if (logins != Store.logins(appCtx, account.phone)) {
                        Store.saveLogins(appCtx, account.phone, logins)
                    }
                }
            }
            // Only a pull-to-refresh reports a failed refresh; a background reload stays quiet.
            if (done != null) {
                // Called after both success and failure, so the refresh indicator always ends.
                done()
                if (r.isFailure) activity.snack("ورودها تازه نشد؛ اینترنت را بررسی کنید", true)
            }
        }
    }


    /**
     * Closes without animation because the tab is no longer visible.
     */
    override fun onHidden() { search.close(animated = false) }

    /**
     * Consumes the back press only while the search is open, and closes it.
     */
    override fun onBack(): Boolean {
        if (!search.isOpen) return false
        search.close(); return true
    }

    /**
     * "account" also triggers a network reload, since the set of accounts in scope may have
     * changed.
     */
    override fun onEvent(event: String) {
        when (event) {
            "logins", "profile" -> render(stored())
            "account" -> { render(stored()); onShown() }
        }
    }

    override fun scrollToTop() = scroll.smoothScrollTo(0, 0)

    private fun render(all: List<Owned<LoginEvent>>, fanIn: Boolean = false) {
        items = all
        val tokens = Search.tokens(query)
        // Account avatar and first name appear on rows only in all-accounts mode with more than
        // one stored account.
        val multi = phone == null && Store.accounts(activity).size > 1

        val visible = if (tokens.isEmpty()) all else all.filter { matches(it, tokens) }

        // With no stored logins the whole header, search pill included, is hidden.
        header.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        count.text = if (all.isEmpty()) "" else Fa.digits(all.size)
        resultLine.visibility = if (tokens.isEmpty()) View.GONE else View.VISIBLE
        // Left blank when nothing matches, because the no-result view explains that case instead.
        resultLine.text = if (visible.isEmpty()) "" else "${Fa.digits(visible.size)} نتیجه"

        // The list is rebuilt from scratch on each render.
        list.removeAllViews()
        if (all.isEmpty()) {
            list.addView(empty(), lp().margins(top = activity.dp(56)))
            return
        }
        if (visible.isEmpty()) {
            list.addView(noResult(query), lp().margins(top = activity.dp(64)))
            return
        }

        // One heading per day group, in the order the rows arrive.
        var index = 0
        // groupBy keeps first-appearance order and merges by label, so rows labelled A, B, A give
        // heading A with rows 1 and 3, then heading B with row 2.
        visible.groupBy { Fa.dayGroup(it.item.at) }.forEach { (day, entries) ->
            list.addView(activity.groupLabel(day),
                lp().margins(top = activity.dp(if (index == 0) 8 else 22), bottom = activity.dp(2)))

            // Dividers go only between rows of one group; the 62dp start inset equals 8dp row
            // padding + 40dp icon + 14dp text margin, so each line starts under the text column.
            entries.forEachIndexed { i, owned ->
                if (i > 0) list.addView(
                    activity.hairline(),
                    lp(height = maxOf(1, activity.dp(0.75f))).margins(start = activity.dp(62), end = activity.dp(8)),
                )
                val row = row(owned, multi, tokens)
                list.addView(row, lp())
                // Rows rise in one after another, staggered by their running position.
                if (animateNext) row.rise(index)
                // index counts rows across all groups; it also sets heading spacing, since it is 0
                // only before the first row, giving 8dp above the first heading and 22dp above
                // later ones.
                index++
            }
        }
        // A search change fades the list in and returns to the top.
        if (fanIn) {
            // Starts faded and animates to full opacity over 160ms, then jumps to the top without
            // smooth scrolling.
            list.alpha = 0.35f
            list.animate().alpha(1f).setDuration(160).start()
            scroll.scrollTo(0, 0)
        }
        animateNext = false
    }

    /** Matched against everything a row shows, so search reads what the user sees. */
    private fun matches(owned: Owned<LoginEvent>, tokens: List<String>): Boolean {
        // Dates are matched in both the full-date and day-group forms, so typing a heading's text
        // finds its rows.
        val e = owned.item
        return Search.matches(tokens,
            e.siteName, e.domain, e.browser, e.os, e.city, e.ip,
            statusText(e.approved), channelText(e.channel),
            owned.account.name, Fa.date(e.at), Fa.dayGroup(e.at),
        )
    }

    /**
     * This short wording is what search matches; the details sheet shows a longer wording for the
     * same channel.
     */
    private fun channelText(channel: Channel): String = when (channel) {
        Channel.QR -> "اسکن QR"
        Channel.APP -> "همین گوشی"
        Channel.PHONE -> "شماره موبایل"
    }

    // ── Rows ─────────────────────────────────────────────────────────────────

    private fun row(owned: Owned<LoginEvent>, multi: Boolean, tokens: List<String>): View {
        val e = owned.item
        val ok = e.approved
        // Highlight colour for search hits, stronger at night.
        val mark = Palette.withAlpha(Palette.primary, if (Palette.night) 0.30f else 0.16f)
        return activity.row().apply {
            setPadding(activity.dp(8), activity.dp(14), activity.dp(8), activity.dp(14))
            background = activity.pressable(null, activity.dpf(14f))
            isClickable = true
            // Spoken label combines site name, status and full date-time.
            contentDescription = "${e.siteName}، ${statusText(ok)}، ${Fa.dateTime(e.at)}"
            setOnClickListener { details(owned) }

            addView(activity.siteIcon(e.iconUrl, 40))

            val text = activity.column().apply {
                val nameRow = activity.row()
                // The site name stays on one line, ellipsized at the end, with search hits
                // highlighted.
                nameRow.addView(activity.label(Search.highlight(e.siteName, tokens, mark), 14f, Palette.text, W.MEDIUM, lineSpacing = 1.3f).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, lp(WRAP_CONTENT))
                // Only in multi mode: a 14dp avatar and the owner's first name follow the site
                // name.
                if (multi) {
                    nameRow.addView(AvatarView(activity).apply {
                        set(owned.account.name, Store.avatar(activity, owned.account.phone))
                    }, lp(activity.dp(14), activity.dp(14)).margins(start = activity.dp(8)))
                    nameRow.addView(activity.label(Search.highlight(firstName(owned.account), tokens, mark), 11f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f),
                        lp(WRAP_CONTENT).margins(start = activity.dp(4)))
                }
                addView(nameRow, lp())
                addView(domain(e.domain, 12f, Palette.muted, tokens, mark).apply { textAlignment = View.TEXT_ALIGNMENT_VIEW_START }, lp().margins(top = activity.dp(4)))
                // Blank fields and the "—" placeholder are dropped, so browser A, an empty OS,
                // city "—" and IP D give "A · D".
                val env = listOf(e.browser, e.os, e.city, e.ip).filter { it.isNotBlank() && it != "—" }.joinToString(" · ")
                // The browser/OS/city/IP line is shown only when Search.contains accepts it for the current tokens.
                if (Search.contains(tokens, env)) {
                    addView(activity.label(Search.highlight(env, tokens, mark), 12f, Palette.faint, lineSpacing = 1.2f).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        // A LTR token run reads backwards inside RTL text — keep its order.
                        textDirection = View.TEXT_DIRECTION_LTR
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }, lp().margins(top = activity.dp(4)))
                }
            }
            // Weight 1 with zero width lets the text column take all space between the icon and
            // the status column.
            addView(text, lp(0, WRAP_CONTENT, 1f).margins(start = activity.dp(14), end = activity.dp(12)))

            // Logins at most a day old show a time, older ones a date.
            val whenText = if (Fa.daysAgo(e.at) <= 1) Fa.time(e.at) else Fa.date(e.at)
            // Status column: time or date on top, then a tinted check or cross for approved or
            // rejected.
            addView(activity.column(Gravity.CENTER_HORIZONTAL).apply {
                addView(activity.label(whenText, 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f).apply { maxLines = 1 }, lp(WRAP_CONTENT))
                addView(activity.icon(
                    if (ok) R.drawable.ic_check else R.drawable.ic_close,
                    Palette.withAlpha(if (ok) Palette.success else Palette.danger, 0.8f), 13,
                ), lp(activity.dp(13), activity.dp(13)).margins(top = activity.dp(6)))
            }, lp(WRAP_CONTENT))
        }
    }

    /**
     * Shared by row labels, search matching and the details sheet, so all three use the same
     * wording.
     */
    private fun statusText(approved: Boolean) =
        if (approved) "ورود تأیید شد" else "درخواست رد شد"

    /**
     * The defaults (no tokens, transparent mark) give an unhighlighted label, as used in the
     * details sheet.
     */
    private fun domain(
        value: String, size: Float, color: Int,
        tokens: List<String> = emptyList(), mark: Int = Color.TRANSPARENT,
    ) = activity.label(Search.highlight(value, tokens, mark), size, color, lineSpacing = 1.2f).apply {
        // Web addresses read left-to-right even amid Persian text.
        textDirection = View.TEXT_DIRECTION_LTR
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Repeats the trimmed query inside the message.
     */
    private fun noResult(q: String): View = activity.column(Gravity.CENTER_HORIZONTAL).apply {
        addView(activity.ringIcon(R.drawable.ic_search, Palette.muted, 72, 26))
        addView(activity.label("نتیجه\u200cای پیدا نشد", 15f, Palette.text, W.BOLD, Gravity.CENTER),
            lp().margins(top = activity.dp(18)))
        addView(activity.label("ورودی برای «${q.trim()}» نیست. نام سایت، شهر یا مرورگر را امتحان کنید.", 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f)
            .apply { setPadding(activity.dp(24), 0, activity.dp(24), 0) }, lp().margins(top = activity.dp(6)))
    }

    /**
     * Shown when no logins are in scope; its button opens the scanner.
     */
    private fun empty(): View = activity.column(Gravity.CENTER_HORIZONTAL).apply {
        addView(activity.ringIcon(R.drawable.ic_scan, Palette.primary, 72, 28))
        addView(activity.label("هنوز ورودی ثبت نشده", 15f, Palette.text, W.BOLD, Gravity.CENTER),
            lp().margins(top = activity.dp(20)))
        addView(activity.label("در سایت\u200cهایی که فینگت دارند، QR ورود را اسکن کنید یا دکمه\u200cی «ورود با فینگت» را بزنید.", 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f)
            .apply { setPadding(activity.dp(24), 0, activity.dp(24), 0) }, lp().margins(top = activity.dp(8)))
        addView(
            activity.button("اسکن QR ورود", FButton.Kind.SOFT) { activity.openScanner() },
            lp(WRAP_CONTENT).margins(top = activity.dp(22)),
        )
    }

    /**
     * Takes the first word of the trimmed name, so "A B" gives "A"; a blank name falls back to the
     * formatted phone.
     */
    private fun firstName(account: Account) = account.name.trim().substringBefore(' ').ifBlank { Fa.phone(account.phone) }

    // ── Details ──────────────────────────────────────────────────────────────

    private fun details(owned: Owned<LoginEvent>) {
        val e = owned.item
        Sheet(activity).apply {
            body.addView(activity.row().apply {
                addView(activity.siteIconWithStatus(e.iconUrl, e.approved, 46))
                addView(activity.column().apply {
                    addView(activity.label(e.siteName, 15f, Palette.text, W.BOLD, lineSpacing = 1.2f), lp())
                    addView(domain(e.domain, 12f, Palette.muted), lp(WRAP_CONTENT).margins(top = activity.dp(5)))
                }, lp(0, WRAP_CONTENT, 1f).margins(start = activity.dp(14)))
            }, lp())

            body.addView(activity.column().apply {
                detailsItem("وضعیت", statusText(e.approved), if (e.approved) Palette.success else Palette.danger)
                detailsItem("حساب", "${owned.account.name} · ${Fa.phone(owned.account.phone)}")
                detailsItem("زمان", Fa.dateTime(e.at))
                detailsItem("روش", when (e.channel) {
                    Channel.QR -> "اسکن QR"
                    Channel.APP -> "از روی همین گوشی"
                    Channel.PHONE -> "درخواست به شماره موبایل"
                })
                // Browser and OS are joined as they are, without the blank filtering used on rows.
                detailsItem("مرورگر", "${e.browser} · ${e.os}")
                detailsItem("محل", e.city)
                detailsItem("نشانی IP", e.ip, valueLtr = true)
                // Shared claims are listed only for approved logins; an empty list shows "—".
                if (e.approved) {
                    detailsItem(
                        "اطلاعات ارسال\u200cشده",
                        e.claims.joinToString("، ") { it.title }.ifEmpty { "—" },
                    )
                }
            }, lp().margins(top = activity.dp(20)))

            // Rejected logins get a note in place of the claims row.
            if (!e.approved) {
                body.addView(
                    activity.label("این درخواست را رد کردید و هیچ اطلاعاتی برای سایت فرستاده نشد.", 12f, Palette.muted, lineSpacing = 1.7f),
                    lp().margins(top = activity.dp(6)),
                )
            }
            body.addView(activity.button("بستن", FButton.Kind.SOFT) { dismiss() },
                lp().margins(top = activity.dp(20)))
            show()
        }
    }

    /**
     * Each item starts with a hairline above it; the value takes the remaining width and aligns to
     * the end, with LTR direction when valueLtr is set.
     */
    private fun LinearLayout.detailsItem(name: String, value: String, valueColor: Int = Palette.text, valueLtr: Boolean = false) {
        addView(activity.hairline())
        addView(activity.row().apply {
            setPadding(0, activity.dp(14), 0, activity.dp(14))
            addView(activity.label(name, 13f, Palette.muted), lp(WRAP_CONTENT))
            addView(activity.label(value, 13f, valueColor, W.MEDIUM).apply {
                if (valueLtr) textDirection = View.TEXT_DIRECTION_LTR
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            }, lp(0, WRAP_CONTENT, 1f).margins(start = activity.dp(16)))
        }, lp())
    }

}
