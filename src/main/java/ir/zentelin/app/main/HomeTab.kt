/*
 * Shows the merged call history of all linked accounts as a scrollable list grouped by day, with a
 * search pill, banner slider and meetings bar above it. The records come from Store.allCalls as
 * Owned records. render rebuilds every row from that list and the current query, and it runs at
 * construction, on each query change and on app events. reload fetches each account's calls
 * through Api.client on a background task and merges them into Store; both pull-to-refresh and
 * onShown start it. Contact names and photos are looked up per number and cached in two maps that
 * render, matches, row and details all share.
 */
package ir.zentelin.app.main

import android.animation.LayoutTransition
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.call.CallActivity
import ir.zentelin.app.call.CallManager
import ir.zentelin.app.contacts.Contacts
import ir.zentelin.app.contacts.Photos
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.CallRecord
import ir.zentelin.app.data.CallStatus
import ir.zentelin.app.data.Owned
import ir.zentelin.app.data.Store
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.PullRefresh
import ir.zentelin.app.ui.SearchPill
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.WRAP
import ir.zentelin.app.ui.asName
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
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.rise
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Search

/**
 * «تماس‌ها» — the call history of every linked account, grouped by day. A FrameLayout
 * header holds the title + count and a search pill that covers them when it opens.
 * Searches name, number, status and day. Pull-to-refresh syncs from the server.
 */
class HomeTab(private val mainActivity: MainActivity) : Tab(mainActivity) {

    private val slider = BannerSlider(mainActivity)
    private val meetings = MeetingsBar(mainActivity)
    private val list: LinearLayout = mainActivity.column()
    private val title = mainActivity.label("تماس‌های اخیر", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f)
    private val count = mainActivity.label("", 12f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f)
    private val resultLine = mainActivity.label("", 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f)
    /** Kept to show/hide the pill + count with the call list. */
    private val header = FrameLayout(mainActivity).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    /**
     * Each query change stores the text and redraws the last rendered items with rebuild set, so
     * the list fades in again and scrolls to the top. No new data is fetched here.
     */
    private val search = SearchPill(mainActivity, "جستجو در تماس‌ها: نام یا شماره") { q ->
        query = q
        render(items, rebuild = true)
    }
    private var query = ""
    /**
     * The last list passed to render. Search filters this list again instead of reading Store.
     */
    private var items: List<Owned<CallRecord>> = emptyList()
    /** Next render animates the call rows in (only the first render). */
    private var animateNext = true

    /** Memoized contact-name / photo lookups, keyed by number. Names are dropped on a contacts change. */
    private val names = HashMap<String, String?>()
    /**
     * Unlike names, photo references are never cleared in this class, so they stay cached for the
     * tab's lifetime.
     */
    private val photos = HashMap<String, String?>()

    /**
     * Fill-viewport stretches the content column to at least the viewport height, so the empty and
     * no-result states sit inside a full-height pane.
     */
    private val scroll: ScrollView = ScrollView(mainActivity).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFillViewport = true
    }
    /**
     * The tab's root is the pull-to-refresh wrapper. Its callback hands the stop-spinner function
     * to reload, which calls it once the sync result arrives.
     */
    override val view: View = PullRefresh(mainActivity, scroll) { done -> reload(done) }

    init {
        scroll.addView(mainActivity.column().apply {
            setPadding(mainActivity.dp(12), mainActivity.dp(4), mainActivity.dp(12), mainActivity.dp(MainActivity.CONTENT_BOTTOM))
            // The slider sits in the outer column; meetings, header and the call list
            // share an extra 4dp inset.
            val content = mainActivity.column().apply { setPadding(mainActivity.dp(4), 0, mainActivity.dp(4), 0) }
            addView(slider, lp().margins(mainActivity.dp(4)))
            content.addView(meetings, lp().margins(mainActivity.dp(10)))
            // Header: title + count, covered by the search pill while it is open.
            val row = mainActivity.row().apply {
                addView(title, lp(WRAP))
                addView(count, lp(WRAP).margins(0, 0, mainActivity.dp(8)))
            }
            header.addView(row, frame(WRAP, WRAP, Gravity.RIGHT or Gravity.CENTER_VERTICAL))
            search.covers = listOf(row)
            search.onToggle = { open: Boolean -> toggled(open) }
            header.addView(search, search.params(0, 4))
            content.addView(header, lp(height = mainActivity.dp(44)).margins(mainActivity.dp(8)))
            content.addView(resultLine, lp().margins(mainActivity.dp(2), mainActivity.dp(2)))
            content.addView(list, lp())
            addView(content, lp())
            // Animates size changes inside this column. When search opens and the slider and
            // meetings bar are hidden, the rest slides up over 220 ms instead of jumping.
            layoutTransition = LayoutTransition().apply {
                enableTransitionType(LayoutTransition.CHANGING)
                setDuration(220L)
            }
        })
        // Paints the cached history at once; the network is reached only later, through reload.
        render(Store.allCalls(mainActivity))
        loadBanners()
    }

    /** While searching, the nav bar, slider and meetings bar make room for the results. */
    private fun toggled(open: Boolean) {
        mainActivity.setNavHidden(open)
        slider.visibility = if (open) View.GONE else View.VISIBLE
        meetings.visibility = if (!open) View.VISIBLE else View.GONE
        // Scrolling to the top keeps the pill and the first results in view after the content
        // above them collapses.
        if (open) scroll.smoothScrollTo(0, 0)
    }

    /**
     * Each time the tab is shown it syncs without a callback, so a failure stays silent and the
     * banners are not reloaded.
     */
    override fun onShown() = reload()

    /** Syncs every linked account's history then refreshes the UI. [onDone] is the
     *  pull-refresh callback; it is null when the tab is just shown. */
    private fun reload(onDone: (() -> Unit)? = null) {
        val ctx = mainActivity.applicationContext
        MeetingStore.syncAsync(ctx, true)
        // The first lambda pairs each account with its fetched calls. The second lambda receives a
        // Result, and merging happens only on success. If the block fails, none of the fetched
        // histories are merged.
        Async.run(mainActivity, {
            Store.accounts(ctx).map { account -> account to Api.client.calls(account) }
        }) { r ->
            r.onSuccess { results -> results.forEach { (account, calls) -> Store.mergeCalls(ctx, account.phone, calls) } }
            // Only an explicit pull stops the spinner, reports a sync failure or refreshes the banners.
            if (onDone != null) {
                onDone()
                if (r.isFailure) mainActivity.snack("تماس‌ها تازه نشد؛ اینترنت را بررسی کنید", true)
                else loadBanners()
            }
        }
    }

    override fun onHidden() {
        // Leaving the tab closes any open search and shows the slider and meetings bar again, so
        // the tab comes back in its normal layout.
        search.close(false)
        slider.visibility = View.VISIBLE
        meetings.visibility = View.VISIBLE
    }
    /**
     * Back first closes an open search and consumes the press. Otherwise it returns false and
     * leaves the press to the caller.
     */
    override fun onBack(): Boolean = if (search.isOpen) { search.close(); true } else false

    /**
     * A failed banner request is ignored, and the slider keeps what it already shows.
     */
    private fun loadBanners() {
        Async.run(mainActivity, { Api.client.banners() }) { r ->
            r.onSuccess { slider.set(it) }
        }
    }

    /**
     * Events arrive as strings. A contacts change clears the cached names before redrawing so new
     * contact names appear. Profile and calls only redraw from Store, meeting repaints the
     * meetings bar, and any other string is ignored.
     */
    override fun onEvent(event: String) {
        when (event) {
            "account" -> {
                // A different linked number = different history: show the cache,
                // then fetch the new number's history.
                render(Store.allCalls(mainActivity))
                onShown()
            }
            "contacts" -> { names.clear(); render(Store.allCalls(mainActivity)) }
            "profile", "calls" -> render(Store.allCalls(mainActivity))
            "meeting" -> meetings.paint()
        }
    }

    override fun scrollToTop() { scroll.smoothScrollTo(0, 0) }

    /** The saved phone-contact name for a [CallRecord] (matching on its counterpart), or the
     *  server-provided name if not blank, else null. Memoized per number. */
    private fun nameOf(c: CallRecord): String? =
        names.getOrPut(c.peer) { Contacts.nameFor(mainActivity, c.peer) }
            ?: c.peerName.takeIf { it.isNotBlank() }

    /**
     * Works like nameOf, but caches the contact photo reference that is passed to Photos. getOrPut
     * treats a stored null as absent, so for a number with no contact name or photo the Contacts
     * lookup runs again on every call.
     */
    private fun photoOf(c: CallRecord): String? =
        photos.getOrPut(c.peer) { Contacts.photoFor(mainActivity, c.peer) }

    /**
     * Rebuilds the whole list on every call. The header count shows all records, while resultLine
     * appears only when the query has tokens. For example, 30 calls and a query matching 4 show a
     * count of 30 and a line reporting 4 results. With tokens but no matches, that line is blank
     * and noResult fills the list.
     */
    private fun render(all: List<Owned<CallRecord>>, rebuild: Boolean = false) {
        items = all
        val tokens = Search.tokens(query)
        // multi decides whether each row and the details sheet show which linked account the call
        // belongs to.
        val multi = Store.accounts(mainActivity).size > 1
        val filtered = if (tokens.isEmpty()) all else all.filter { matches(it.item, tokens) }

        header.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        count.text = if (all.isEmpty()) "" else Fa.digits(all.size)
        resultLine.visibility = if (tokens.isEmpty()) View.GONE else View.VISIBLE
        resultLine.text = if (filtered.isEmpty()) "" else "${Fa.digits(filtered.size)} نتیجه"

        list.removeAllViews()
        // The empty state takes precedence: with no records at all, the query is not considered.
        if (all.isEmpty()) { list.addView(empty(), lp().margins(mainActivity.dp(56))); return }
        if (filtered.isEmpty()) { list.addView(noResult(query), lp().margins(mainActivity.dp(64))); return }
        // Rows grouped by day, keeping the list's order. The divider is indented
        // to the text column so it aligns with row titles.
        var n = 0
        // groupBy keeps groups in first-seen order and rows in input order, so the day sections
        // follow the order of Store.allCalls. n counts rows across all groups. It gives each row
        // its stagger index for rise, and it gives the first day label a smaller top margin.
        filtered.groupBy { Fa.dayGroup(it.item.at) }.forEach { (day, group) ->
            list.addView(mainActivity.groupLabel(day),
                lp().margins(mainActivity.dp(if (n == 0) 8 else 22), mainActivity.dp(2)))
            // A hairline goes only between rows of the same day, never above a group's first row.
            // Its height is at least 1 px, even where 0.75dp rounds to 0.
            group.forEachIndexed { i, owned ->
                if (i > 0) list.addView(mainActivity.hairline(),
                    lp(height = maxOf(1, mainActivity.dp(0.75f))).margins(0, 0, mainActivity.dp(62), mainActivity.dp(8)))
                row(owned, multi, tokens).also { list.addView(it, lp()); if (animateNext) it.rise(n) }
                n++
            }
        }
        // Only renders started by search fade the list from 35% to full opacity over 160 ms and
        // jump back to the top.
        if (rebuild) { list.alpha = 0.35f; list.animate().alpha(1f).setDuration(160).start(); scroll.scrollTo(0, 0) }
        // Cleared after the first render, so every later render, search ones included, adds rows
        // without the rise animation.
        animateNext = false
    }

    /** Searches the record's name, number, status text and day group. */
    private fun matches(c: CallRecord, tokens: List<String>): Boolean {
        // Both the raw and the formatted forms of the number are searched, so a query can match
        // either. A missing name is searched as an empty string.
        val hay = arrayOf(nameOf(c).orEmpty(), c.peer, Fa.phone(c.peer), statusText(c), Fa.dayGroup(c.at))
        return Search.matches(tokens, hay)
    }

    private fun row(owned: Owned<CallRecord>, multi: Boolean, tokens: List<String>): View {
        val c = owned.item
        val contactName = nameOf(c)
        val missed = c.status == CallStatus.MISSED
        // Background tint for query matches in the row title. It is stronger in night mode (30%
        // versus 16% alpha).
        val hit = Palette.withAlpha(Palette.primary, if (Palette.night) 0.30f else 0.16f)
        return mainActivity.row().apply {
            setPadding(mainActivity.dp(8), mainActivity.dp(12), mainActivity.dp(8), mainActivity.dp(12))
            background = mainActivity.pressable(null, mainActivity.dpf(14f))
            // The whole row is one accessible item, read as name or number, then status, then full
            // date and time. Tapping it opens the details sheet.
            isClickable = true; contentDescription = "${contactName ?: c.peer}، ${statusText(c)}، ${Fa.dateTime(c.at)}"
            setOnClickListener { details(owned) }

            addView(AvatarView(mainActivity).apply {
                set(contactName.orEmpty(), Photos.cached(photoOf(c)))
                // The avatar gets a cached photo at once. Only on a cache miss is the photo loaded
                // and applied later through the callback.
                if (Photos.cached(photoOf(c)) == null) Photos.load(mainActivity, photoOf(c)) { set(contactName.orEmpty(), it) }
            }, lp(mainActivity.dp(AVATAR), mainActivity.dp(AVATAR)))

            addView(mainActivity.column().apply {
                addView(mainActivity.row().apply {
                    // With no contact name, the formatted number becomes the title. Missed calls
                    // draw it in the danger colour.
                    addView(mainActivity.label(Search.highlight(contactName ?: Fa.phone(c.peer), tokens, hit), 14f,
                        if (missed) Palette.danger else Palette.text, W.MEDIUM,
                        lineSpacing = 1.3f).asName().apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(WRAP))
                    // When more than one account is linked, a 14dp avatar marks which account the
                    // call belongs to.
                    if (multi) addView(AvatarView(mainActivity).apply { set(owned.account.name,
                        Store.avatar(mainActivity, owned.account.phone)) },
                        lp(mainActivity.dp(14), mainActivity.dp(14)).margins(0, 0, mainActivity.dp(8)))
                }, lp())
                addView(mainActivity.row().apply {
                    // The arrow follows direction (incoming or outgoing). The colour follows
                    // status: danger for missed, success for answered, faint for every other
                    // outcome.
                    addView(mainActivity.icon(if (c.incoming) R.drawable.ic_call_in else R.drawable.ic_call_out,
                        when {
                            missed -> Palette.withAlpha(Palette.danger, 0.85f)
                            c.status == CallStatus.ANSWERED -> Palette.withAlpha(Palette.success, 0.85f)
                            else -> Palette.faint // other outcomes: neutral
                        }, 13), lp(mainActivity.dp(13), mainActivity.dp(13)))
                    // Calls up to one day old show only the time; older calls show the date. For
                    // example, daysAgo 1 gives a time and 2 gives a date.
                    val whenText = if (Fa.daysAgo(c.at) <= 1) Fa.time(c.at) else Fa.date(c.at)
                    addView(mainActivity.label("$whenText · ${statusText(c)}", 12f, Palette.muted,
                        lineSpacing = 1.2f).apply { maxLines = 1 }, lp(WRAP).margins(0, 0, mainActivity.dp(5)))
                }, lp().margins(mainActivity.dp(5)))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(0, 0, mainActivity.dp(14), mainActivity.dp(12)))

            // Call again — video rows redial as video only while video calls are allowed.
            addView(mainActivity.ringIcon(if (c.video) R.drawable.ic_video else R.drawable.ic_call,
                Palette.primary, 36, 16).apply {
                background = mainActivity.pressable(background, mainActivity.dpf(18f))
                isClickable = true; contentDescription = if (c.video) "تماس تصویری دوباره" else "تماس دوباره"
                // A video record redials as video only while CallManager.videoAllowed is true;
                // otherwise it places a voice call.
                setOnClickListener { CallActivity.dial(mainActivity, c.peer, contactName, c.video && CallManager.videoAllowed) }
            }, lp(mainActivity.dp(36), mainActivity.dp(36)))
        }
    }

    /**
     * ANSWERED shows the call length, and every other status has a fixed label. This text feeds
     * the row subtitle, the accessibility description, search matching and the details sheet.
     */
    private fun statusText(c: CallRecord) = when (c.status) {
        CallStatus.ANSWERED -> duration(c.duration)
        CallStatus.MISSED -> "بی‌پاسخ"
        CallStatus.DECLINED -> "رد شد"
        CallStatus.CANCELLED -> "لغو شد"
        CallStatus.UNANSWERED -> "پاسخ نداد"
        CallStatus.FAILED -> "وصل نشد"
    }
    /**
     * Once minutes are shown, seconds under 10 are dropped, and hour-long calls never show
     * seconds. For example, 45 gives 45 seconds, 125 gives 2 minutes, 130 gives 2 minutes and 10
     * seconds, and 3725 gives 1 hour and 2 minutes.
     */
    private fun duration(s: Long) = when {
        s < 60 -> "${Fa.digits(s)} ثانیه"
        s < 3600 -> "${Fa.digits(s / 60)} دقیقه" + if (s % 60 >= 10) " و ${Fa.digits(s % 60)} ثانیه" else ""
        else -> "${Fa.digits(s / 3600)} ساعت و ${Fa.digits((s / 60) % 60)} دقیقه"
    }

    /** Shown when a query matches nothing — keeps the pane alive so the user can refine. */
    private fun noResult(q: String) = mainActivity.column(Gravity.CENTER_HORIZONTAL).apply {
        addView(mainActivity.ringIcon(R.drawable.ic_search, Palette.muted, 72, 26))
        addView(mainActivity.label("نتیجه‌ای پیدا نشد", 15f, Palette.text, W.BOLD,
            gravity = Gravity.CENTER), lp().margins(mainActivity.dp(18)))
        // The trimmed query is quoted back, so the user sees which text matched nothing.
        addView(mainActivity.label("تماسی با «${q.trim()}» نیست. نام یا شماره را امتحان کنید.", 13f,
            Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f).apply {
            setPadding(mainActivity.dp(24), 0, mainActivity.dp(24), 0) }, lp().margins(mainActivity.dp(6)))
    }

    private fun empty() = mainActivity.column(Gravity.CENTER_HORIZONTAL).apply {
        addView(mainActivity.ringIcon(R.drawable.ic_call, Palette.primary, 72, 28))
        addView(mainActivity.label("هنوز تماسی نگرفته‌اید", 15f, Palette.text, W.BOLD,
            gravity = Gravity.CENTER), lp().margins(mainActivity.dp(20)))
        addView(mainActivity.label("با مخاطبانی که فینگت دارند رایگان و بی‌واسطه حرف بزنید؛ "
            + "کافی است از زبانه‌ی مخاطبان تماس بگیرید.", 13f, Palette.muted, gravity = Gravity.CENTER,
            lineSpacing = 1.7f).apply { setPadding(mainActivity.dp(24), 0, mainActivity.dp(24), 0) },
            lp().margins(mainActivity.dp(8)))
        // The call-to-action switches to the contacts tab, where calls are started.
        addView(mainActivity.button("مخاطبان", FButton.Kind.SOFT) { mainActivity.showTab(MainActivity.TabId.CONTACTS) },
            lp(WRAP).margins(mainActivity.dp(22)))
    }

    /**
     * Builds a Sheet with the contact header, then a key/value list of type, outcome and time
     * (plus the owning account when several are linked), then the call buttons. Every call button
     * dismisses the sheet before dialing.
     */
    private fun details(owned: Owned<CallRecord>) {
        val c = owned.item
        val name = nameOf(c)
        Sheet(mainActivity).apply {
            body.addView(mainActivity.row().apply {
                // Uses only the cached photo; unlike list rows, no load is started here.
                addView(AvatarView(mainActivity).apply { set(name.orEmpty(), Photos.cached(photoOf(c))) },
                    lp(mainActivity.dp(52), mainActivity.dp(52)))
                addView(mainActivity.column().apply {
                    addView(mainActivity.label(name ?: Fa.phone(c.peer), 19f, Palette.text, W.BOLD,
                        lineSpacing = 1.2f).asName().apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp())
                    // The raw number appears under the title only when a contact name has taken
                    // the title's place.
                    if (name != null) addView(phoneLabel(mainActivity, c.peer, 12f),
                        lp().margins(mainActivity.dp(5)))
                }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(0, 0, mainActivity.dp(14)))
            }, lp())
            body.addView(mainActivity.column().apply {
                listItem(this, "نوع",
                    (if (c.incoming) "تماس ورودی" else "تماس خروجی") + if (c.video) "، تصویری" else "")
                // Answered calls put a word before the duration, and missed calls are tinted with
                // the danger colour.
                listItem(this, "سرانجام",
                    if (c.status == CallStatus.ANSWERED) "مکالمه، ${duration(c.duration)}" else statusText(c),
                    if (c.status == CallStatus.MISSED) Palette.danger else Palette.text)
                listItem(this, "زمان", Fa.dateTime(c.at))
                if (Store.accounts(mainActivity).size > 1) listItem(this, "حساب",
                    "${owned.account.name} · ${Fa.phone(owned.account.phone)}")
            }, lp().margins(mainActivity.dp(20)))
            body.addView(mainActivity.button("تماس صوتی") { dismiss(); CallActivity.dial(mainActivity, c.peer, name) },
                lp().margins(mainActivity.dp(20)))
            // The video button is added only while video calls are allowed, independent of whether
            // the record itself was a video call.
            if (CallManager.videoAllowed) body.addView(mainActivity.button("تماس تصویری", FButton.Kind.SOFT) {
                dismiss(); CallActivity.dial(mainActivity, c.peer, name, true)
            }, lp().margins(mainActivity.dp(8)))
            body.addView(mainActivity.button("بستن", FButton.Kind.GHOST) { dismiss() }, lp().margins(mainActivity.dp(4)))
            show()
        }
    }

    /**
     * Each item adds a hairline above itself, so the list opens with a divider under the header
     * row. The key keeps its natural width and the value takes the remaining space.
     */
    private fun listItem(col: LinearLayout, k: String, v: String, tint: Int = Palette.text) {
        col.addView(mainActivity.hairline())
        col.addView(mainActivity.row().apply {
            setPadding(0, mainActivity.dp(14), 0, mainActivity.dp(14))
            addView(mainActivity.label(k, 13f, Palette.muted), lp(WRAP))
            addView(mainActivity.label(v, 13f, tint, W.MEDIUM).apply {
                // Values align to the view's end.
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END },
                lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(0, 0, mainActivity.dp(16)))
        }, lp())
    }

    companion object {
        /**
         * Size in dp of the avatar in each call row.
         */
        private const val AVATAR = 40
    }
}
