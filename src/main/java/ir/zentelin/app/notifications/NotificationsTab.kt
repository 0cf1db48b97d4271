/*
 * Shows the notification inbox as a folder bar, a search pill and a scrolling list of swipeable
 * cards grouped under day labels, with a paging footer underneath. Every data change goes through
 * render, which updates the unread highlights and folder counts, filters the Store items into
 * `shown`, and then either patches the existing cards in place or rebuilds the whole list. The
 * bookkeeping in `rendered`, `cards` and `dayLabels` must stay in step with the child views of
 * `list`, so only addCard, patch and rebuild change that bookkeeping. Scrolling near the end first
 * reveals rows that are already loaded by widening `window`, and only then fetches older pages
 * from the server into the Store. Deleting a card marks it in `leaving`, animates it out, removes
 * the item locally and restores the account's inbox if the server call fails.
 */
package ir.zentelin.app.notifications

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Coupon
import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.InboxKind
import ir.zentelin.app.data.InboxLink
import ir.zentelin.app.data.Owned
import ir.zentelin.app.data.Store
import ir.zentelin.app.main.HostActivity
import ir.zentelin.app.main.MainActivity
import ir.zentelin.app.main.Tab
import ir.zentelin.app.service.MessageActions
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Search
import kotlin.math.max

/**
 * The view tree is built once in init and then changed only by render, patch, rebuild, fill and
 * the collapse animations.
 */
class NotificationsTab(private val host: HostActivity) : Tab(host) {

    /** The folder currently shown; null shows everything. */
    private var filter: InboxKind? = null

    /** Makes the next render rebuild the list instead of patching it. */
    private var forceRebuild = false

    /** Day of the last rendered card, to know when a new day label is needed. */
    private var lastDay: String? = null

    /**
     * True while fetchOlder's request runs; it stops maybeMore from starting a second request and
     * makes the footer show the loading row.
     */
    private var loadingOlder = false

    /** Whether the last fetch of older items failed; the footer then offers a retry. */
    private var olderFailed = false

    /** The card whose actions are exposed. */
    internal var openCard: SwipeCard? = null

    /** Whether the rendered cards show the account they belong to. */
    private var renderedMulti = false

    /** Whether the tab is on screen. */
    private var visible = false

    /**
     * The list's own layout transition only animates size changes, because appearing and
     * disappearing are turned off. It is detached during bulk edits and reattached in finish, so
     * inserts and removals made in a batch are not animated one by one.
     */
    private val motion = motion(liftItems = false)
    private val list = host.column()
    /**
     * Sits under the list inside the same scroll content and holds at most one row, chosen by
     * renderFooter.
     */
    private val footer = host.column(Gravity.CENTER_HORIZONTAL)
    /**
     * A tap on a folder in the bar is routed to select.
     */
    private val bar = KindBar(host) { kind -> select(kind) }
    private val barBox = FrameLayout(host).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    /**
     * Each change to the search text stores the raw query and re-renders through searchChanged.
     */
    private val search = SearchPill(host, "جستجو در اعلان‌ها: عنوان، متن، سایت…") { text ->
        query = text
        searchChanged()
    }
    private val resultLine = host.label("", 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f)

    /**
     * The raw text is kept for the empty-state message; filtering uses only `tokens`.
     */
    private var query = ""
    /**
     * Derived from the query by Search.tokens; when empty, no search filter applies and the result
     * line is hidden.
     */
    private var tokens: List<String> = emptyList()

    /** All items from the store. */
    private var items: List<Owned<InboxItem>> = emptyList()

    /** The items that pass the current folder, search and paging limits. */
    private var shown: List<Owned<InboxItem>> = emptyList()

    /** The items that currently have a card in the list, in order. */
    private val rendered = ArrayList<Owned<InboxItem>>()

    /**
     * Card view of each rendered row, by key; patch uses it to remove the views of rows that have
     * dropped out of `shown`.
     */
    private val cards = HashMap<String, View>()

    /** The day label of each rendered day group. */
    private val dayLabels = HashMap<String, View>()

    /** How many of [shown] may be rendered. */
    private var window = PAGE

    /** Keys of expanded cards. */
    private val expanded = LinkedHashSet<String>()

    /** Keys of rows that are animating out. */
    private val leaving = LinkedHashSet<String>()

    /** Whether the next rebuild animates the cards in. */
    private var animateNext = true

    /**
     * Keys of rows that were unread when the tab was opened; they keep their dot and bold title
     * until the tab is hidden.
     */
    private var unreadAtOpen: Set<String> = emptySet()

    /**
     * Checks for more rows on over-scroll as well as on scroll changes. A drag against the bottom
     * edge does not change scrollY, so without this check it would never reach maybeMore.
     */
    private val scroll = object : ScrollView(host) {
        override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
            maybeMore()
        }
    }.apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // Stretches the inner column to at least the viewport height, so a short list or the empty
        // state still fills the screen.
        isFillViewport = true
        setOnScrollChangeListener { _, _, _, _, _ -> maybeMore() }
    }

    override val view: View

    /**
     * The initial render runs while `visible` is still false, so it marks nothing read and
     * highlights nothing.
     */
    init {
        val content = host.column()
        barBox.addView(bar, frame(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = host.dp(56) })
        search.covers = listOf(bar)
        search.onToggle = { hidden -> host.setNavHidden(hidden) }
        barBox.addView(search, search.params(16, 4))
        content.addView(barBox, lp())
        content.addView(resultLine, lp().margins(bottom = host.dp(4), start = host.dp(20), end = host.dp(20)))
        resultLine.visibility = View.GONE

        list.setPadding(host.dp(16), 0, host.dp(16), 0)
        list.layoutTransition = motion
        list.clipChildren = false
        list.clipToPadding = false
        val inner = host.column()
        inner.setPadding(0, 0, 0, host.dp(if (host is MainActivity) MainActivity.CONTENT_BOTTOM else 24))
        inner.addView(list, lp())
        inner.addView(footer, lp())
        scroll.addView(inner)
        // The pull-to-refresh wrapper takes all remaining height under the bar and calls pulled
        // with a callback that ends the refresh indicator.
        content.addView(PullRefresh(host, scroll, ::pulled), lp(height = 0, weight = 1f))
        view = content
        render(Store.allInbox(host))
    }

    /** Row key: account phone plus item id, since two accounts can have an item with the same id. */
    private fun key(o: Owned<InboxItem>) = "${o.account.phone}:${o.item.id}"

    /**
     * Rows with the same value share one day label. addCard compares each row only with the
     * previous one, so this relies on the rows of a day being adjacent in item order.
     */
    private fun day(o: Owned<InboxItem>) = Fa.dayGroup(o.item.at)

    /**
     * Order matters here: unread keys are captured first, then the list is rendered with them,
     * then everything is marked read, and only then is a server refresh started. Paging and the
     * failure flag are reset so each opening starts from the first page.
     */
    override fun onShown() {
        visible = true
        val all = Store.allInbox(host)
        // Taken before markAllRead below. After that call every item reads as read, and the
        // highlights for this visit would be lost.
        unreadAtOpen = all.filter { !it.item.read }.map { key(it) }.toSet()
        animateNext = true
        window = PAGE
        olderFailed = false
        render(all)
        Store.markAllRead(host)
        reload()
    }

    /**
     * Only reports success to the optional callback; this method itself does not call render.
     */
    private fun reload(done: ((Boolean) -> Unit)? = null) {
        // The background block is given the application context rather than the activity.
        val context = host.applicationContext
        Async.run(host, ReloadFetch(context, this), ReloadDone(done, context))
    }

    /**
     * Clears a previous older-page failure, so that after a pull, scrolling to the end may fetch
     * older pages again. The refresh indicator ends whether or not the reload succeeded.
     */
    private fun pulled(done: () -> Unit) {
        olderFailed = false
        reload { done() }
    }

    /**
     * Clearing `unreadAtOpen` means the next opening highlights only items that are unread at that
     * time. The `expanded` set is emptied here, and the rebuild that onShown forces then draws
     * every card collapsed.
     */
    override fun onHidden() {
        visible = false
        unreadAtOpen = emptySet()
        expanded.clear()
        openCard?.close()
        openCard = null
        search.close(false)
    }

    /**
     * Back is consumed only to close an open search; otherwise the host handles it.
     */
    override fun onBack(): Boolean {
        if (!search.isOpen) return false
        search.close()
        return true
    }

    /**
     * An "account" event while the tab is on screen repeats the whole onShown sequence: a new
     * unread snapshot, marking read, and a server refresh. Off screen, the same events only
     * re-render.
     */
    override fun onEvent(event: String) {
        when (event) {
            "inbox", "profile" -> render(Store.allInbox(host))
            "account" -> if (visible) onShown() else render(Store.allInbox(host))
        }
    }

    override fun scrollToTop() {
        scroll.smoothScrollTo(0, 0)
    }

    /**
     * Tapping the current folder does nothing. Any other folder forces a rebuild with the entry
     * animation, because `animateNext` makes render skip patch, and resets paging to the first
     * page at the top.
     */
    private fun select(kind: InboxKind?) {
        if (kind == filter) return
        filter = kind
        animateNext = true
        window = PAGE
        olderFailed = false
        scroll.scrollTo(0, 0)
        render(items)
    }

    /**
     * Uses `forceRebuild` rather than `animateNext`, so the cards are rebuilt without the
     * staggered rise. Instead the whole list fades in from 0.35 alpha over 160 ms.
     */
    private fun searchChanged() {
        tokens = Search.tokens(query)
        window = PAGE
        olderFailed = false
        forceRebuild = true
        scroll.scrollTo(0, 0)
        render(items)
        list.alpha = 0.35f
        list.animate().alpha(1f).setDuration(160).start()
    }

    /** Whether the search tokens match any visible field of the notification. */
    private fun matches(o: Owned<InboxItem>): Boolean {
        // Besides the item's own text, the account name and the formatted date are searched, so a
        // query can match those too.
        val item = o.item
        return Search.matches(
            tokens,
            item.title,
            item.body,
            item.siteName,
            item.domain,
            item.kind.title,
            item.coupon?.code,
            item.coupon?.note,
            item.link?.title,
            o.account.name,
            Fa.date(item.at),
        )
    }

    /**
     * Called with the complete item list from the Store; it never fetches anything itself.
     */
    private fun render(all: List<Owned<InboxItem>>) {
        if (visible) {
            // While the tab is visible, newly arrived unread items join the highlight set and are
            // marked read at once. The guard skips marking when nothing is unread, so if marking
            // leads back into render, the second pass stops there.
            unreadAtOpen = unreadAtOpen + all.filter { !it.item.read }.map { key(it) }
            if (all.any { !it.item.read }) Store.markAllRead(host)
        }
        items = all
        // Folder counts include only highlighted rows; the null key holds the total for the
        // all-items folder. For example, three highlighted rows, two of kind A and one of kind B,
        // give {A: 2, B: 1, null: 3}.
        val unread = all.filter { key(it) in unreadAtOpen }
        val counts = HashMap<InboxKind?, Int>(unread.groupingBy { it.item.kind }.eachCount())
        counts[null] = unread.size
        bar.update(filter, counts)
        // The bar and search are hidden only when there are no items at all, not when a filter
        // leaves nothing shown.
        barBox.visibility = if (all.isNotEmpty()) View.VISIBLE else View.GONE

        val context = host.applicationContext
        val accounts = Store.accounts(context)
        val multi = accounts.size > 1
        // Items older than the oldest loaded item of an account with more history are held back.
        val until = accounts.filter { Store.inboxMore(context, it.phone) }
            .mapNotNull { account -> all.lastOrNull { it.account.phone == account.phone }?.item?.at }
            .maxOrNull()
        // `all.lastOrNull` treats the last item of an account as its oldest. Suppose account A is
        // loaded back to 10:00 and has more history, while B is fully loaded back to 08:00. Then
        // `until` is 10:00, and B's 09:00 item stays hidden until A's older page arrives, so the
        // merged list never skips A's missing items. Rows that are animating out are also excluded
        // from `shown`.
        shown = all.filter { o ->
            !(until != null && o.item.at < until) &&
                (filter == null || o.item.kind == filter) &&
                (tokens.isEmpty() || matches(o)) &&
                key(o) !in leaving
        }
        // The count gets a suffix marking it as partial while any account still has older pages.
        resultLine.visibility = if (tokens.isNotEmpty()) View.VISIBLE else View.GONE
        resultLine.text = if (shown.isEmpty()) "" else Fa.digits(shown.size) + " نتیجه" +
            (filter?.let { " در «${it.title}»" } ?: "") + (if (olderAvailable()) " تا این‌جا" else "")
        // A forced rebuild is consumed by a single render.
        val rebuildForced = forceRebuild
        forceRebuild = false
        // Patching is tried only when no forced rebuild or entry animation is pending and the
        // account-name mode is unchanged. Cards built in the other mode would show the wrong
        // source line.
        if (!rebuildForced && !animateNext && multi == renderedMulti && patch()) {
            finish()
            return
        }
        rebuild(multi)
    }

    /**
     * Clears every piece of bookkeeping together with the views. The transition is detached so the
     * clearing is not animated, and finish reattaches it.
     */
    private fun rebuild(multi: Boolean) {
        openCard = null
        list.layoutTransition = null
        list.removeAllViews()
        rendered.clear()
        cards.clear()
        dayLabels.clear()
        lastDay = null

        // Must be set before any card is added, because addCard builds cards with `renderedMulti`.
        renderedMulti = multi
        if (shown.isEmpty()) {
            // While older pages remain, no empty state is shown. The short content then lets
            // maybeMore fetch the next page instead.
            if (!olderAvailable()) {
                list.addView(
                    empty(nothingAtAll = items.isEmpty()),
                    lp().margins(host.dp(if (items.isEmpty()) 120 else 96))
                )
            }
        } else {
            // Only the first `window` rows are drawn; maybeMore reveals the rest a page at a time.
            shown.take(window).forEachIndexed { index, owned ->
                val view = addCard(owned)
                if (animateNext) enter(view, index)
            }
        }
        // Only one rebuild per trigger animates; later renders go back to patching.
        animateNext = false
        finish()
    }

    /**
     * Updates the rendered cards in place when the surviving rows are still the leading rows of
     * [shown] in the same order: removed cards and empty day labels leave, and missing rows are
     * added up to [window]. Returns false when a full rebuild is needed.
     */
    private fun patch(): Boolean {
        // Example: with `rendered` [a, b, c] and `shown` [a, c, d, e], the survivors are [a, c],
        // which match shown[0] and shown[1]. So b's card is removed and fill appends d and e up to
        // `window`. If `shown` began [c, a], the order check fails and the list is rebuilt.
        if (rendered.isEmpty()) return false
        val keep = shown.mapTo(HashSet()) { key(it) }
        val survivors = rendered.filter { key(it) in keep }
        if (survivors.isEmpty() || survivors.size > shown.size) return false

        // Rows are compared ignoring read state, so marking items read alone never forces a
        // rebuild.
        survivors.forEachIndexed { i, row -> if (!same(row, shown[i])) return false }

        list.layoutTransition = null

        // Cards of rows that are no longer shown are removed without animation.
        rendered.filter { key(it) !in keep }.forEach { o -> cards.remove(key(o))?.let { list.removeView(it) } }

        // A day label stays only while at least one surviving row belongs to its day.
        val alive = survivors.mapTo(HashSet()) { day(it) }
        dayLabels.keys.filter { it !in alive }.forEach { day ->
            dayLabels.remove(day)?.let { list.removeView(it) }
        }
        // A day label that now starts the list gets the top gap of the first label.
        list.getChildAt(0)?.takeIf { it in dayLabels.values }?.let { first ->
            val params = first.layoutParams as LinearLayout.LayoutParams
            // 8 dp is the same gap addCard gives a label that is the first child.
            params.topMargin = host.dp(8)
            first.layoutParams = params
        }

        rendered.clear()
        rendered.addAll(survivors)
        // Lets fill continue grouping from the day of the last survivor, so an appended row of the
        // same day gets no second label.
        lastDay = survivors.lastOrNull()?.let { day(it) }
        fill()
        return true
    }

    /** Whether two rows are the same, ignoring their read state. */
    private fun same(a: Owned<InboxItem>, b: Owned<InboxItem>) =
        a.account == b.account && a.item.copy(read = false) == b.item.copy(read = false)

    /** Adds the shown rows that are not rendered yet, up to [window]. */
    private fun fill() {
        // Example: with `window` 20, 15 rendered and 30 shown, this drops 15 and takes 5. The
        // max(0, …) keeps the count from going negative when more rows are rendered than the
        // window allows. The entry index restarts at 0, so the new rows stagger from their own
        // first row.
        shown.drop(rendered.size).take(max(0, window - rendered.size)).forEachIndexed { index, owned ->
            enter(addCard(owned), index)
        }
    }

    /** Adds a card, and a day label before it when the day changes. */
    private fun addCard(o: Owned<InboxItem>): View {
        // A label is added only when the day differs from the previous card's day, so labels
        // depend on rows arriving in order.
        val day = day(o)
        if (day != lastDay) {
            val label = host.groupLabel(day)
            // The first child gets an 8 dp top gap and later labels get 18 dp.
            list.addView(label, lp().margins(host.dp(if (list.childCount == 0) 8 else 18), host.dp(10)))
            dayLabels[day] = label
            lastDay = day
        }
        // Every card in the list must share the same `renderedMulti` mode; render rebuilds
        // whenever that mode changes.
        val view = card(o, renderedMulti)
        list.addView(view, lp())
        cards[key(o)] = view
        rendered.add(o)
        return view
    }

    /**
     * Every path that edits the list ends here, so the transition is always reattached and the
     * footer reflects the new row counts.
     */
    private fun finish() {
        list.layoutTransition = motion
        renderFooter()
        // Checks again after layout, in case the rendered rows do not fill the viewport.
        scroll.post { maybeMore() }
    }

    /** Whether any account has more history to fetch. */
    private fun olderAvailable() = Store.accounts(host).any { Store.inboxMore(host, it.phone) }

    /**
     * A zero height means the scroll view has not been laid out yet, so distances cannot be
     * judged.
     */
    private fun maybeMore() {
        if (scroll.height == 0) return
        val content = scroll.getChildAt(0) ?: return
        // Example: at a density of 3, NEAR_END is 2700 px. With a content height of 4000 px and a
        // viewport of 800 px, this passes once scrollY + 800 ≥ 1300, that is, once scrollY reaches
        // 500.
        if (scroll.scrollY + scroll.height < content.height - host.dp(NEAR_END)) return
        if (rendered.size < shown.size) {
            // The next page is already loaded: render it without fetching.
            window = rendered.size + PAGE
            list.layoutTransition = null
            fill()
            finish()
        } else if (visible && !loadingOlder && !olderFailed && olderAvailable()) {
            fetchOlder()
        }
    }

    /**
     * Fetches one older page for each account that has more history, all in a single background
     * block. It does not call render; it only stores the pages and widens `window`, so that the
     * next render can draw the new rows.
     */
    private fun fetchOlder() {
        val context = host.applicationContext
        val accounts = Store.accounts(context).filter { Store.inboxMore(context, it.phone) }
        if (accounts.isEmpty()) return
        loadingOlder = true
        olderFailed = false
        renderFooter()

        // If any account's request throws, the whole result fails and no page from that run is
        // appended, including pages already fetched for other accounts.
        Async.run(host, FetchOlderPages(accounts, context)) { result ->
            loadingOlder = false
            result.onSuccess { pages ->
                window = rendered.size + PAGE
                for ((account, page) in pages) {
                    // An account keeps its has-more flag only while its page reports a next
                    // cursor.
                    Store.appendInbox(context, account.phone, page.items, page.next != null)
                }
            }
            if (result.isFailure) olderFailed = true
            renderFooter()
        }
    }

    /**
     * At most one row is shown, in priority order: loading, then retry, then the end marker. The
     * end marker needs at least END_HINT rendered rows, every shown row rendered, and no older
     * pages left; otherwise the footer stays empty.
     */
    internal fun renderFooter() {
        footer.removeAllViews()
        val content = when {
            loadingOlder -> loadingRow()
            olderFailed -> retryRow()
            rendered.size >= END_HINT && rendered.size == shown.size && !olderAvailable() -> endRow()
            else -> null
        } ?: return
        // With nothing rendered, the row is pushed down 96 dp to sit where the empty state would
        // be.
        footer.addView(content, lp(WRAP_CONTENT).margins(host.dp(if (rendered.isEmpty()) 96 else 6), host.dp(6)))
    }

    private fun loadingRow(): View = host.row(Gravity.CENTER).apply {
        setPadding(0, host.dp(10), 0, host.dp(10))
        addView(ProgressBar(host, null, android.R.attr.progressBarStyleSmall).apply {
            indeterminateTintList = ColorStateList.valueOf(Palette.primary)
        }, lp(host.dp(18), host.dp(18)))
        addView(host.label("اعلان‌های قدیمی‌تر…", 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f),
            lp(WRAP_CONTENT).margins(start = host.dp(10)))
    }

    /**
     * Its click fetches immediately, without maybeMore's scroll-position check.
     */
    private fun retryRow(): View {
        val radius = host.dpf(18f)
        return host.row(Gravity.CENTER).apply {
            background = host.pressable(rounded(radius, Palette.surface, max(1, host.dp(1)), Palette.line), radius)
            setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(10))
            isClickable = true
            contentDescription = "اعلان‌های قدیمی‌تر نیامد، دوباره امتحان کنید"
            setOnClickListener {
                olderFailed = false
                fetchOlder()
            }
            addView(host.label("اعلان‌های قدیمی‌تر نیامد", 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f),
                lp(WRAP_CONTENT))
            addView(host.label("دوباره", 12f, Palette.primary, W.BOLD, lineSpacing = 1.2f),
                lp(WRAP_CONTENT).margins(start = host.dp(8)))
        }
    }

    /** Marks the end of the list. */
    private fun endRow(): View = host.row(Gravity.CENTER).apply {
        setPadding(0, host.dp(12), 0, host.dp(12))
        // A factory rather than one view, because each of the two rules needs its own view.
        val line = { View(host).apply { setBackgroundColor(Palette.line) } }
        // Keeps the rule at least 1 px thick on low-density screens.
        addView(line(), lp(host.dp(28), max(1, host.dp(0.75f))))
        addView(host.label("همه‌ی اعلان‌ها را دیدید", 11f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f),
            lp(WRAP_CONTENT).margins(start = host.dp(10), end = host.dp(10)))
        addView(line(), lp(host.dp(28), max(1, host.dp(0.75f))))
    }

    private fun enter(view: View, index: Int) {
        view.rise(index)
    }

    /**
     * With `liftItems` true, cards also fade parts in and out as they expand. The list passes
     * false, so rows are added and removed without fades and only the shifting of neighbours
     * animates. Durations are 220 ms, with appearing views delayed by 70 ms.
     */
    private fun motion(liftItems: Boolean) = LayoutTransition().apply {
        enableTransitionType(LayoutTransition.CHANGING)
        if (!liftItems) {
            disableTransitionType(LayoutTransition.APPEARING)
            disableTransitionType(LayoutTransition.DISAPPEARING)
        }
        setDuration(220)
        setStartDelay(LayoutTransition.APPEARING, 70)
        setStartDelay(LayoutTransition.DISAPPEARING, 0)
        setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
        setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
        setStartDelay(LayoutTransition.CHANGING, 0)
        listOf(LayoutTransition.CHANGE_APPEARING, LayoutTransition.CHANGE_DISAPPEARING, LayoutTransition.CHANGING)
            .forEach { setInterpolator(it, DecelerateInterpolator(1.4f)) }
    }

    /** Rows unread when the tab was opened get a dot, a bold title and a highlighted time. */
    private fun card(o: Owned<InboxItem>, withGroup: Boolean): View {
        val item = o.item
        val id = key(o)
        // The highlight comes from the snapshot, not from `item.read`, which is already true by
        // the time most cards are drawn.
        val unread = id in unreadAtOpen
        val radius = host.dpf(20f)
        // Background colour of search matches.
        val match = Palette.withAlpha(Palette.primary, if (Palette.night) 0.3f else 0.16f)

        val body = host.column().apply {
            background = host.pressable(rounded(radius, Palette.surface, max(1, host.dp(0.75f)), Palette.line), radius)
            setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(10))
            isClickable = true
        }
        val card = SwipeCard(host, body, host.dp(10))

        val row = host.row(Gravity.TOP)
        row.addView(host.siteIcon(item.iconUrl))
        val text = host.column()

        val head = host.row(Gravity.TOP)
        // The unread dot sits before the title and is absent for rows that are not highlighted.
        if (unread) {
            head.addView(View(host).apply { background = oval(Palette.primary) },
                lp(host.dp(7), host.dp(7)).margins(host.dp(7), end = host.dp(7)))
        }
        val title = host.label(
            Search.highlight(item.title, tokens, match), 14f, Palette.text,
            if (unread) W.BOLD else W.MEDIUM, lineSpacing = 1.45f,
        ).apply { ellipsize = TextUtils.TruncateAt.END }
        head.addView(title, lp(0, WRAP_CONTENT, 1f))
        head.addView(host.label(stamp(item.at), 11f, if (unread) Palette.primary else Palette.faint,
            W.MEDIUM, lineSpacing = 1.2f),
            lp(WRAP_CONTENT).margins(host.dp(3), start = host.dp(10)))

        text.addView(head, lp())
        text.addView(source(o, withGroup, match), lp(WRAP_CONTENT).margins(host.dp(6)))

        val bodyText = host.label(Search.highlight(item.body, tokens, match), 13f, Palette.muted, lineSpacing = 1.7f).apply {
            ellipsize = TextUtils.TruncateAt.END
        }
        // The body label is built even when blank, because show() sets its line limit; a blank
        // body is just not added.
        if (item.body.isNotBlank()) text.addView(bodyText, lp().margins(host.dp(8)))

        val coupon = item.coupon
        // The coupon pill appears only on collapsed cards; show() hides it when the fuller coupon
        // box is visible.
        val tag = coupon?.let { pill(it) }
        if (tag != null) text.addView(tag, lp(WRAP_CONTENT).margins(host.dp(10)))

        row.addView(text, lp(0, WRAP_CONTENT, 1f).margins(start = host.dp(12)))

        body.addView(row, lp())

        // Shown only while the card is expanded.
        val details = host.column().apply {
            // The link button gets a 10 dp gap under a coupon box and 14 dp when it is first.
            if (coupon != null) addView(couponBox(coupon), lp().margins(host.dp(14)))
            item.link?.let { addView(linkButton(o, it), lp().margins(host.dp(if (coupon != null) 10 else 14))) }
            addView(host.hairline(), lp(height = max(1, host.dp(0.75f))).margins(host.dp(14)))
            addView(host.row().apply {
                addView(host.column().apply {
                    addView(host.label(Fa.dateTime(item.at), 11f, Palette.faint, lineSpacing = 1.2f), lp())
                    addView(host.label(item.domain, 11f, Palette.faint, lineSpacing = 1.2f).apply {
                        textDirection = View.TEXT_DIRECTION_LTR
                        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    }, lp().margins(host.dp(4)))
                }, lp(0, WRAP_CONTENT, 1f))
                // The delete action and a swipe delete both go to remove, which ignores any call
                // after the first for the same row.
                addView(deleteAction { remove(card, o) })
            }, lp().margins(host.dp(6)))
        }
        body.addView(details, lp())

        val dots = moreDots()
        body.addView(dots, lp(WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = host.dp(10)
        })

        // A collapsed body shows more lines when the search matches it.
        val preview = if (Search.contains(tokens, item.body)) 4 else 2
        fun show(opened: Boolean) {
            title.maxLines = if (opened) Int.MAX_VALUE else 2
            bodyText.maxLines = if (opened) Int.MAX_VALUE else preview
            details.visibility = if (opened) View.VISIBLE else View.GONE
            dots.visibility = if (opened) View.GONE else View.VISIBLE
            tag?.visibility = if (opened) View.GONE else View.VISIBLE
        }
        // Restores the expansion state from `expanded`, so a rebuild does not collapse cards the
        // user opened.
        show(id in expanded)
        // Each container gets its own transition instance, since one LayoutTransition cannot be
        // shared between layouts.
        body.layoutTransition = motion(liftItems = true)
        text.layoutTransition = motion(liftItems = true)
        card.onDelete = { remove(card, o) }
        // Starting a drag on one card closes any other open card, so at most one card shows its
        // actions at a time.
        card.onDragStart = { swipe -> if (openCard != swipe) openCard?.close() }
        // Clears `openCard` only if it still points to this card, so a late close of an older card
        // cannot clear a newer one.
        card.onState = { swipe, open ->
            if (open) {
                openCard = swipe
            } else if (openCard == swipe) {
                openCard = null
            }
        }

        body.contentDescription = "${item.siteName}، ${item.kind.title}، ${item.title}" +
            (if (coupon != null) "، کد تخفیف ${coupon.code}" else "") +
            (if (withGroup) "، برای ${o.account.name}" else "")
        // A tap on a card whose actions are exposed closes it instead of toggling expansion.
        body.setOnClickListener {
            if (card.isOpen) {
                card.close()
                return@setOnClickListener
            }
            val expand = id !in expanded
            if (expand) expanded.add(id) else expanded.remove(id)
            show(expand)
        }

        return card
    }

    /** Site name, the account's first name when several accounts are shown, and the kind tag. */
    private fun source(o: Owned<InboxItem>, withGroup: Boolean, match: Int): View {
        // Only the appended account part is coloured faint; the site name keeps the search
        // highlight spans it got from Search.highlight.
        val site = SpannableStringBuilder(Search.highlight(o.item.siteName, tokens, match))
        if (withGroup) {
            val start = site.length
            site.append("  ·  برای ")
            // Keeps only the first word of the trimmed name and falls back to the phone number
            // when the name is blank.
            val name = o.account.name.trim().substringBefore(' ').ifBlank { Fa.phone(o.account.phone) }
            site.append(name)
            site.setSpan(ForegroundColorSpan(Palette.faint), start, site.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return host.row().apply {
            addView(host.label(site, 12f, Palette.muted, W.MEDIUM, lineSpacing = 1.2f).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, lp(0, WRAP_CONTENT, 1f))
            addView(kindTag(o.item.kind), lp(WRAP_CONTENT).margins(start = host.dp(8)))
        }
    }

    private fun kindTag(kind: InboxKind): View = host.tag(kind.icon, kind.title, kind.color)

    /** Relative time within the hour, the clock up to a day ago, and the date after that. */
    private fun stamp(ms: Long): String {
        // Example: an item 125,000 ms old gives 125,000 / 60,000 = 2 by integer division, so it
        // shows 2 minutes. An item 59 minutes old still uses the minute form; after that, the
        // clock or the date is chosen by the day check.
        val past = System.currentTimeMillis() - ms
        return when {
            past < 60_000 -> "همین حالا"
            past < 3_600_000 -> "${Fa.digits(past / 60_000)} دقیقه پیش"
            Fa.daysAgo(ms) <= 1 -> Fa.time(ms)
            else -> Fa.date(ms)
        }
    }

    /** Shown while the card is collapsed. */
    private fun moreDots(): View = host.row().apply {
        repeat(3) { index ->
            addView(View(host).apply { background = oval(Palette.withAlpha(Palette.faint, 0.75f)) },
                lp(host.dp(4), host.dp(4)).margins(start = if (index > 0) host.dp(4) else 0))
        }
    }

    /** The coupon code on the collapsed card; struck through when expired. */
    private fun pill(coupon: Coupon): View {
        // An expired coupon is drawn faint with the code struck through, while a valid one uses
        // the warning tone.
        val expired = coupon.expired()
        val tone = if (expired) Palette.faint else Palette.warning
        return host.row().apply {
            background = rounded(host.dpf(10f), Palette.withAlpha(tone, if (Palette.night) 0.14f else 0.08f))
            setPadding(host.dp(8), host.dp(5), host.dp(10), host.dp(5))
            addView(host.icon(R.drawable.ic_tag, tone, 13))
            addView(host.label(coupon.code, 12f, if (expired) Palette.faint else Palette.text,
                W.BOLD, lineSpacing = 1.2f).apply {
                textDirection = View.TEXT_DIRECTION_LTR
                if (expired) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }, lp(WRAP_CONTENT).margins(start = host.dp(6)))
        }
    }

    /** The coupon code with its note and expiry; tapping copies the code unless it has expired. */
    private fun couponBox(coupon: Coupon): View {
        // A box for an expired coupon is not clickable, shows no copy column, and its expiry line
        // uses the danger colour.
        val expired = coupon.expired()
        val tone = if (expired) Palette.faint else Palette.warning
        val radius = host.dpf(14f)
        return host.row(Gravity.CENTER_VERTICAL).apply {
            background = host.pressable(GradientDrawable().apply {
                cornerRadius = radius
                setColor(Palette.withAlpha(tone, if (Palette.night) 0.08f else 0.04f))
                // Dashed outline.
                setStroke(max(1, host.dp(1)), Palette.withAlpha(tone, 0.7f), host.dpf(5f), host.dpf(4f))
            }, radius)
            setPadding(host.dp(14), host.dp(12), host.dp(12), host.dp(12))

            addView(host.column().apply {
                addView(host.label(coupon.code, 15f, if (expired) Palette.faint else Palette.text,
                    W.BOLD, lineSpacing = 1.2f).apply {
                    textDirection = View.TEXT_DIRECTION_LTR
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    letterSpacing = 0.06f
                    if (expired) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }, lp())
                coupon.note?.let {
                    addView(host.label(it, 12f, Palette.muted, lineSpacing = 1.5f), lp().margins(host.dp(5)))
                }
                when {
                    expired -> "منقضی شده" to Palette.danger
                    // An expiry time of 0 or less is taken as no expiry, and no line is added.
                    coupon.expiresAt > 0 -> "اعتبار تا ${Fa.date(coupon.expiresAt)}" +
                        "، ساعت ${Fa.time(coupon.expiresAt)}" to Palette.faint
                    else -> null
                }?.let { (text, color) ->
                    addView(host.label(text, 11f, color, lineSpacing = 1.3f), lp().margins(host.dp(4)))
                }
            }, lp(0, WRAP_CONTENT, 1f))

            if (!expired) {
                addView(host.column(Gravity.CENTER_HORIZONTAL).apply {
                    addView(host.icon(R.drawable.ic_copy, Palette.warning, 18))
                    addView(host.label("کپی", 11f, Palette.warning, W.MEDIUM, Gravity.CENTER, 1.2f),
                        lp(WRAP_CONTENT).margins(host.dp(4)))
                }, lp(WRAP_CONTENT).margins(start = host.dp(12)))
                isClickable = true
                setOnClickListener {
                    MessageActions.copyCode(host, coupon.code)
                    host.snack("کد ${coupon.code} کپی شد")
                }
                contentDescription = "کد تخفیف ${coupon.code}، برای کپی بزنید"
            }
        }
    }

    /** Opens the link and reports the click; the URL itself is not shown. */
    private fun linkButton(owned: Owned<InboxItem>, link: InboxLink): View {
        // The click is reported only when opening the link succeeded; otherwise a snack says no
        // browser was found.
        val radius = host.dpf(14f)
        return host.row(Gravity.CENTER).apply {
            background = host.pressable(rounded(radius, Palette.soft), radius)
            setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12))
            isClickable = true
            contentDescription = link.title
            setOnClickListener {
                if (MessageActions.openLink(host, link.url)) {
                    MessageActions.reportClick(owned.account, owned.item.id)
                } else {
                    host.snack("مرورگری برای باز کردن لینک پیدا نشد", true)
                }
            }
            addView(host.label(link.title, 13f, Palette.primary, W.BOLD, lineSpacing = 1.2f), lp(WRAP_CONTENT))
            addView(host.icon(R.drawable.ic_external, Palette.primary, 15),
                lp(host.dp(15), host.dp(15)).margins(start = host.dp(8)))
        }
    }

    private fun deleteAction(onClick: () -> Unit): View {
        val radius = host.dpf(12f)
        return host.row().apply {
            setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8))
            // Gives press feedback only, with no shape of its own behind the label.
            background = host.pressable(null, radius)
            isClickable = true
            contentDescription = "حذف پیام"
            setOnClickListener { onClick() }
            addView(host.icon(R.drawable.ic_trash, Palette.danger, 16))
            addView(host.label("حذف", 12f, Palette.danger, W.MEDIUM, lineSpacing = 1.2f),
                lp(WRAP_CONTENT).margins(start = host.dp(6)))
        }
    }

    /** Animates the card out, together with its day label when no other row of that day is left, then deletes it. */
    private fun remove(swipe: SwipeCard, o: Owned<InboxItem>) {
        // A row already in `leaving` is ignored, so double taps or a tap after a swipe cannot
        // delete it twice.
        if (!leaving.add(key(o))) return
        if (openCard == swipe) openCard = null

        val day = day(o)
        // The current row is already in `leaving`, so its own day does not count. The label is
        // removed only when no other shown row of that day remains.
        val orphan = dayLabels[day]?.takeIf { shown.none { key(it) !in leaving && day(it) == day } }

        // Detached so the per-frame layout changes of collapse are not animated a second time by
        // the list.
        list.layoutTransition = null
        // The card first slides out; then it and any orphaned label shrink, and the store delete
        // starts only after the card's collapse ends.
        swipe.leave {
            orphan?.let { collapse(it) }
            collapse(swipe) { delete(o) }
        }
    }

    /** Shrinks a view's height and margins to zero while fading it out. */
    internal fun collapse(view: View, end: (() -> Unit)? = null) {
        // Starting height and margins are captured once and scaled by t on each frame. For
        // example, at t = 0.5 a 200 px card with an 18 px top margin becomes 100 px with 9 px. The
        // view stays in the list at zero height until a later render removes it.
        val params = view.layoutParams as LinearLayout.LayoutParams
        val height = view.height
        val top = params.topMargin
        val bottom = params.bottomMargin
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 240
            interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener {
                val t = it.animatedValue as Float
                params.height = (height * t).toInt()
                params.topMargin = (top * t).toInt()
                params.bottomMargin = (bottom * t).toInt()
                view.alpha = t
                // Assigning the params again each frame is what requests a new layout.
                view.layoutParams = params
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    end?.invoke()
                }
            })
            start()
        }
    }

    /** Removes the item locally at once and restores it if the server delete fails. */
    internal fun delete(o: Owned<InboxItem>) {
        val context = host.applicationContext
        val phone = o.account.phone

        expanded.remove(key(o))
        // Leaving the `leaving` set lets a later render treat the row by store content alone; once
        // the item is gone from the store, patch drops its collapsed card.
        leaving.remove(key(o))

        Store.removeInbox(context, phone, o.item.id)
        Async.run(host, DeleteMessageAction(o)) { result ->
            result.onSuccess { host.snack("پیام حذف شد") }
            result.exceptionOrNull()?.let { failure ->
                // Only this item comes back; other deletes and newly fetched items stand.
                Store.addInbox(context, phone, o.item)
                host.snack(Async.message(failure, "پیام حذف نشد؛ دوباره امتحان کنید"), true)
            }
        }
    }

    /**
     * The icon follows the same priority as the text: search first, then a folder that is empty
     * while other items exist, and otherwise the plain inbox.
     */
    private fun empty(nothingAtAll: Boolean): View = host.column(Gravity.CENTER_HORIZONTAL).apply {
        // Qualified so it reads the tab's folder rather than anything in the scope of the column
        // being built.
        val group = this@NotificationsTab.filter
        val filtered = tokens.isNotEmpty()
        addView(
            host.ringIcon(
                when {
                    filtered -> R.drawable.ic_search
                    !nothingAtAll && group != null -> group.icon
                    else -> R.drawable.ic_inbox
                },
                Palette.muted, 72, 26,
            ),
        )
        // Messages are chosen in a fixed order: a search with no results, no items at all, an
        // empty folder, then a general fallback.
        val (title, text) = when {
            filtered -> "نتیجه‌ای پیدا نشد" to
                ("اعلانی برای «${query.trim()}»" + (group?.let { " در «${it.title}»" } ?: "") + " نیست. کلمه‌ی دیگری را امتحان کنید.")
            nothingAtAll -> "اعلانی ندارید" to
                "پیام سایت‌هایی که با فینگت واردشان شده‌اید، مثل وضعیت سفارش، این‌جا می‌آید."
            group != null -> "پیامی در «${group.title}» نیست" to
                "پیام‌های این دسته که سایت‌ها بفرستند این‌جا می‌آید."
            else -> "پیامی نیست" to
                "پیام سایت‌ها این‌جا می‌آید."
        }
        addView(host.label(title, 15f, Palette.text, W.BOLD, Gravity.CENTER), lp().margins(host.dp(18)))
        addView(host.label(text, 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f).apply {
            setPadding(host.dp(24), 0, host.dp(24), 0)
        }, lp().margins(host.dp(6)))
    }

    /**
     * PAGE sets both the size of the first window and how much each later reveal adds.
     */
    companion object {
        /** Rows rendered per page. */
        private const val PAGE = 20

        /** Distance from the end of the list, in dp, at which more rows are loaded. */
        private const val NEAR_END = 900

        /** Fewest rendered rows for which the end of the list is marked. */
        private const val END_HINT = 6
    }
}
