/*
 * Runs the app's main screen. After a sign-in check it stacks three tab views in one container and
 * shows only the current one, switched from a floating bottom pill whose highlight slides under
 * the chosen item. A top bar holds the login-request, notifications and settings buttons plus
 * stacked account avatars, and the badge and avatars are refreshed from Store on resume and on
 * events from Events. The current tab survives recreation through the saved bundle and can be
 * picked by an intent extra, which may also carry one-shot call or calendar-event requests.
 * Lifecycle, back and result callbacks are forwarded to the tabs, and most of them first check
 * that tabs is initialized, because onCreate can finish early.
 */
package ir.zentelin.app.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.annotation.DrawableRes
import kotlin.math.max

import ir.zentelin.app.R
import ir.zentelin.app.approve.ClipboardLink
import ir.zentelin.app.approve.PendingLogin
import ir.zentelin.app.auth.AuthActivity
import ir.zentelin.app.calendar.CalendarStore
import ir.zentelin.app.calendar.CalendarTab
import ir.zentelin.app.call.CallActivity
import ir.zentelin.app.call.CallManager
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.notifications.NotificationsActivity
import ir.zentelin.app.permissions.Permissions
import ir.zentelin.app.permissions.PermissionsActivity
import ir.zentelin.app.service.RealtimeService
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.oval
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.tinted
import ir.zentelin.app.util.Fa

/**
 * صفحهٔ اصلی با سه زبانه و نوارِ شناورِ پایین.
 */
class MainActivity : HostActivity() {

    /**
     * Returns an empty list until onCreate assigns tabs, which never happens when a signed-out
     * user is sent to AuthActivity.
     */
    override val permissionTabs: Collection<Tab> get() = if (::tabs.isInitialized) tabs.values else emptyList()

    /**
     * 80dp is more than the 76dp the pill takes from the screen bottom: NAV_BOTTOM 14 plus
     * NAV_HEIGHT 62.
     */
    override val snackOffset: Int get() = dp(80)
    /**
     * Night flag the views were built with. Colors are baked into drawables at build time, so
     * onResume recreates the activity when Palette.isNight no longer matches.
     */
    private var builtNight = false

    /**
     * Declaration order sets the order of the nav items, and name is what gets written to saved
     * state and intent extras. Renaming a constant makes valueOf fail for values already stored,
     * which then fall back.
     */
    enum class TabId(val title: String, @DrawableRes val icon: Int) {
        CALENDAR("تقویم", R.drawable.ic_calendar),
        HOME("خانه", R.drawable.ic_home),
        CONTACTS("مخاطبان", R.drawable.ic_contacts)
    }

    /**
     * Holds the views that renderNav recolors on every tab change.
     */
    private class NavItem(val root: View, val icon: ImageView, val text: TextView)

    private lateinit var container: FrameLayout
    private lateinit var navRow: LinearLayout
    private lateinit var indicator: View
    private lateinit var accountBox: FrameLayout
    /**
     * Filled by navItem in TabId order. LinkedHashMap keeps that order for renderNav's loop.
     */
    private val navItems = LinkedHashMap<TabId, NavItem>()
    private lateinit var badge: TextView

    /**
     * Assigned only after the sign-in check passes, which is why callbacks test isInitialized
     * before touching it.
     */
    private lateinit var tabs: Map<TabId, Tab>
    private var current = TabId.HOME
    /** نماهایی که با پنهان‌شدنِ نوار محو می‌شوند. */
    private var navChrome: List<View> = emptyList()

    /**
     * Registered in onCreate and removed in onDestroy using this same lambda instance. It updates
     * the activity's own chrome first, then forwards every event, including ones not matched here,
     * to all three tabs.
     */
    private val onEvent: (String) -> Unit = { event ->
        when (event) {
            "account" -> {
                refreshBadge()
                bindAvatar()
            }
            "profile" -> bindAvatar()
            "inbox" -> refreshBadge()
        }
        tabs.values.forEach { it.onEvent(event) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A signed-out user goes to AuthActivity. The return skips all building, so every lateinit
        // field stays unset and later callbacks must guard.
        if (!Store.signedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }

        // Runs before any view is created because the views read Palette colors while they are
        // being built.
        Palette.applyTo(this)
        builtNight = Palette.night
        // Priority is saved bundle, then intent extra, then HOME. runCatching turns the exception
        // valueOf throws for an unknown name into null. Example: saved "CONTACTS" wins over an
        // intent asking for "CALENDAR".
        current = savedInstanceState?.getString(STATE_TAB)?.let { runCatching { TabId.valueOf(it) }.getOrNull() }
            ?: tabFrom(intent) ?: TabId.HOME

        val root = column().apply { setBackgroundColor(Palette.bg) }
        // The top bar is a fixed 70dp, and the container's weight of 1 gives it all the remaining
        // height.
        root.addView(topBar(), lp(MATCH, dp(70)))

        container = FrameLayout(this)
        root.addView(container, lp(MATCH, 0, 1f))
        setContentView(root)

        tabs = mapOf(
            TabId.CALENDAR to CalendarTab(this),
            TabId.HOME to HomeTab(this),
            TabId.CONTACTS to ContactsTab(this)
        )
        // All three tab views are added once and kept. Switching only toggles visibility, so each
        // tab keeps its scroll position and state.
        for ((id, tab) in tabs) {
            container.addView(tab.view, frame(MATCH, MATCH))
            tab.view.visibility = if (id == current) View.VISIBLE else View.GONE
        }

        // محوِ زیرِ نوار: محتوا آرام در آن ناپدید می‌شود، نه لبهٔ سخت.
        val fade = View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Palette.bg, Palette.withAlpha(Palette.bg, 0.86f), Palette.withAlpha(Palette.bg, 0f))
            )
        }
        // Added after the tabs so it draws above them. It spans the bottom 116dp behind the bar.
        container.addView(fade, frame(MATCH, dp(116), Gravity.BOTTOM))

        val navChromeBar = bottomBar()
        // The margin is 14 − 12 = 2dp. The bar's 12dp SHADOW_ROOM padding then puts the pill 14dp
        // above the bottom while leaving room for its shadow.
        container.addView(navChromeBar, frame(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).also {
            it.bottomMargin = dp(NAV_BOTTOM) - dp(SHADOW_ROOM)
        })
        // setNavHidden animates exactly these two views.
        navChrome = listOf(fade, navChromeBar)

        bindAvatar()
        // No animation on first build. The indicator is placed directly once the active item has
        // been laid out.
        renderNav(animate = false)
        Events.listen(onEvent)
        // پیش‌گرم کردنِ موتورِ تماس.
        CallManager.warmUp()
        // Posted so the intent is handled only after the content view and tabs are fully set up.
        root.post { handleCalendarIntent(intent) }
        // همگام‌سازیِ تقویم در پس‌زمینه.
        CalendarStore.syncAsync(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later getIntent calls see the new extras.
        setIntent(intent)
        // Guards the case where onCreate finished early for a signed-out user.
        if (!::tabs.isInitialized) return
        tabFrom(intent)?.let { select(it) }
        handleCalendarIntent(intent)
    }

    /**
     * A call request takes precedence. When both a phone and an event are present, only the call
     * runs and the event extra stays in the intent. A blank name is passed as null.
     */
    private fun handleCalendarIntent(intent: Intent) {
        intent.getStringExtra(EXTRA_CALL_PHONE)?.let { phone ->
            // یک‌بار مصرف می‌شود.
            intent.removeExtra(EXTRA_CALL_PHONE)
            val name = intent.getStringExtra(EXTRA_CALL_NAME)?.takeIf { it.isNotBlank() }
            CallActivity.dial(this, phone, name)
            return
        }
        intent.getStringExtra(EXTRA_EVENT)?.let { eventId ->
            intent.removeExtra(EXTRA_EVENT)
            (tabs[TabId.CALENDAR] as? CalendarTab)?.focus(eventId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing was built if onCreate returned early.
        if (!::tabs.isInitialized) return
        // تغییرِ حالتِ شب/روز از زمانِ ساختِ صفحه.
        if (Palette.isNight(this) != builtNight) { recreate(); return }
        refreshBadge()
        bindAvatar()
        // Pairs with onHidden in onPause, so the current tab sees one show for each hide.
        tabs[current]?.onShown()
        requirePermissions()
        // The pending-login check runs only when AppLock reports the app in the foreground.
        if (AppLock.foreground) PendingLogin.check(this)
    }

    /** اگر قفل در کار نباشد و مجوزی کم باشد، صفحهٔ مجوزها باز می‌شود. */
    private fun requirePermissions() {
        // Permissions are not requested while the lock gate is still needed. The screen opens only
        // when at least one permission is missing.
        if (AppLock.needsGate(this)) return
        if (Permissions.all(this)) return
        startActivity(PermissionsActivity.intent(this))
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, 0)
    }

    override fun onPause() {
        super.onPause()
        // Hides only the current tab; the others were already hidden by select.
        if (::tabs.isInitialized) tabs[current]?.onHidden()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);
        // بررسیِ لینکِ کپی‌شده وقتی پنجره فوکوس می‌گیرد.
        if (hasFocus && ::tabs.isInitialized && AppLock.foreground) {
            // Runs when focus is gained, since recent Android versions let only the focused app
            // read the clipboard.
            ClipboardLink.check(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the enum name, which onCreate parses back with valueOf.
        outState.putString(STATE_TAB, current.name)
    }

    override fun onDestroy() {
        // Unregistered before super so no event reaches a destroyed activity.
        Events.unlisten(onEvent)
        super.onDestroy()
    }

    override fun setNavHidden(hidden: Boolean) {
        // Cancelling first lets the new animation start from the current alpha and offset. A view
        // is made VISIBLE before fading in and set to GONE only at the end of a hide, after it has
        // faded out and slid down 28dp.
        for (view in navChrome) {
            view.animate().cancel()
            if (!hidden) view.visibility = View.VISIBLE
            view.animate().alpha(if (hidden) 0f else 1f)
                .translationY(if (hidden) dpf(28f) else 0f)
                .setDuration(220)
                .withEndAction { if (hidden) view.visibility = View.GONE }
                .start()
        }
    }

    /** برگشت را زبانهٔ جاری اول می‌پرسد؛ فقط در ریشه, اپ بسته می‌شود. */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The current tab gets the first chance, and a missing tab counts as not handled. From any
        // other tab, back returns to HOME, and only on HOME does it exit.
        if (tabs[current]?.onBack() != true) {
            if (current != TabId.HOME) select(TabId.HOME) else super.onBackPressed()
        }
    }

    /** نتیجه به همهٔ زبانه‌ها داده می‌شود. */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every tab receives every result whatever the requestCode, so each tab has to recognise
        // its own codes.
        tabs.values.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    /**
     * A null intent, a missing extra or an unknown name all give null.
     */
    private fun tabFrom(intent: Intent?): TabId? =
        intent?.getStringExtra(EXTRA_TAB)?.let { runCatching { TabId.valueOf(it) }.getOrNull() }

    /** نوارِ بالا: نشانِ برنامه و دکمه‌های ورود، اعلان‌ها، تنظیمات و حساب. */
    private fun topBar(): View {
        val ctx = this
        val frame = FrameLayout(ctx).apply { setPadding(dp(12), dp(12), dp(20), 0) }

        // Assigned here so bindAvatar, which checks isInitialized, can fill it later.
        accountBox = FrameLayout(ctx).apply {
            background = ctx.pressable(null, dpf(22f))
            isClickable = true; setPadding(dp(4), 0, dp(4), 0)
            setOnClickListener { startActivity(Intent(this@MainActivity, AccountActivity::class.java)) }
        }
        val icons = ctx.row(Gravity.CENTER_VERTICAL)

        icons.addView(FrameLayout(ctx).apply {
            contentDescription = "درخواست ورود به سایت"
            background = ctx.pressable(
                GradientDrawable().apply {
                    // Transparent fill with a hairline ring. max(1, dp(1)) keeps the stroke at
                    // least one pixel wide on low-density screens.
                    setShape(GradientDrawable.OVAL); setColor(0)
                    setStroke(max(1, dp(1)), Palette.line)
                }, dpf(19f))
            isClickable = true
            setOnClickListener {
                // When the check passes null, a fallback hint is shown instead. The second
                // argument is true only when a message came back.
                PendingLogin.check(this@MainActivity) { message ->
                    snack(message ?: "درخواست ورودی منتظر نیست؛ در سایت شماره\u200cی موبایل خود را بزنید", message != null)
                }
            }
            addView(ImageView(ctx).apply {
                setImageDrawable(ctx.tinted(R.drawable.ic_fingerprint, Palette.muted))
            }, frame(dp(19), dp(19), Gravity.CENTER))
        }, lp(dp(38), dp(38)).margins(0, 0, 0, dp(8)))

        icons.addView(FrameLayout(ctx).apply {
            contentDescription = "اعلان\u200cها"; clipChildren = false
            background = ctx.pressable(GradientDrawable().apply {
                setShape(GradientDrawable.OVAL); setColor(0); setStroke(max(1, dp(1)), Palette.line)
            }, dpf(19f))
            isClickable = true
            setOnClickListener { startActivity(Intent(this@MainActivity, NotificationsActivity::class.java)) }
            addView(ImageView(ctx).apply {
                setImageDrawable(ctx.tinted(R.drawable.ic_bell, Palette.muted))
            }, frame(dp(19), dp(19), Gravity.CENTER))
            // Stays hidden until refreshBadge finds unread items.
            badge = label("", 10f, Color.WHITE, W.BOLD, Gravity.CENTER, 1f).apply {
                background = rounded(dpf(8.5f), Palette.danger, dp(1.5f), Palette.bg)
                minWidth = dp(17); setPadding(dp(4), 0, dp(4), 0); visibility = View.GONE
            }
            addView(badge, frame(WRAP, dp(17), Gravity.TOP or Gravity.END).also {
                // Negative margins push the badge past the 38dp circle's corner. clipChildren =
                // false on this frame lets it draw outside.
                it.topMargin = -dp(3); it.marginEnd = -dp(4)
            })
        }, lp(dp(38), dp(38)))

        icons.addView(FrameLayout(ctx).apply {
            contentDescription = "تنظیمات"
            background = ctx.pressable(GradientDrawable().apply {
                setShape(GradientDrawable.OVAL); setColor(0); setStroke(max(1, dp(1)), Palette.line)
            }, dpf(19f))
            isClickable = true
            setOnClickListener { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
            addView(ImageView(ctx).apply {
                setImageDrawable(ctx.tinted(R.drawable.ic_settings, Palette.muted))
            }, frame(dp(19), dp(19), Gravity.CENTER))
        }, lp(dp(38), dp(38)).margins(0, 0, dp(8), 0))

        // The account box comes last in the row, so it sits closest to the END edge.
        icons.addView(accountBox, lp(WRAP, dp(44)).margins(0, 0, dp(6), 0))

        frame.addView(icons, frame(WRAP, dp(44), Gravity.CENTER_VERTICAL or Gravity.END))

        // The brand row takes the START side, opposite the icons, so both follow the layout
        // direction.
        frame.addView(ctx.row(Gravity.CENTER_VERTICAL).apply {
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.brand_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, lp(dp(28), dp(28)))
            addView(label(getString(R.string.app_name), 19f, Palette.text, W.BLACK, lineSpacing = 1f),
                lp(WRAP).margins(0, 0, dp(8), 0))
        }, frame(WRAP, WRAP, Gravity.CENTER_VERTICAL or Gravity.START))
        return frame
    }

    private fun simulateMessageTap(view: View): Boolean {
        RealtimeService.simulateMessage(this)
        snack("پیام آزمایشی تا لحظه\u200cای دیگر می\u200cرسد")
        return true
    }

    private fun simulateLoginTap(view: View): Boolean {
        RealtimeService.simulateLogin(this)
        snack("درخواست ورود آزمایشی تا لحظه\u200cای دیگر می\u200cرسد")
        return true
    }

    /** حداکثر دو آواتارِ حساب را روی هم نشان می‌دهد. */
    private fun bindAvatar() {
        // Called from onCreate and from events; the guard covers calls made before topBar has run.
        if (!::accountBox.isInitialized) return
        val ctx = this
        val accounts = Store.accounts(ctx)
        // Rebuilt from scratch on each call, so adding or removing accounts needs no diffing.
        accountBox.removeAllViews()
        accountBox.contentDescription = if (accounts.size > 1)
            "حساب\u200cها، ${Fa.digits(accounts.size)} شماره" else "حساب کاربری"
        val shown = accounts.take(2)
        // Iterating in reverse adds index 1 first, so index 0 draws on top. The offsets are index
        // × 20dp: 0 and 20dp, so the two 38dp circles overlap by 18dp. The 2dp background-colored
        // padding forms a ring between them.
        for (index in shown.indices.reversed()) {
            val account = shown[index]
            accountBox.addView(FrameLayout(ctx).apply {
                background = oval(Palette.bg)
                setPadding(dp(2), dp(2), dp(2), dp(2))
                addView(AvatarView(ctx).apply {
                    set(account.name, Store.avatar(ctx, account.phone))
                }, frame(MATCH, MATCH))
            }, frame(dp(38), dp(38), Gravity.CENTER_VERTICAL or Gravity.LEFT).also { it.leftMargin = dp(index * 20) })
        }
    }

    /** نوارِ شناورِ پایین: زبانه‌ها و دکمهٔ اسکن. */
    private fun bottomBar(): View {
        val base = Palette.withAlpha(Palette.surface, if (Palette.night) 0.92f else 0.95f)
        val ctx = this
        val bar = ctx.row().apply {
            setPadding(dp(SHADOW_ROOM), dp(SHADOW_ROOM), dp(SHADOW_ROOM), dp(SHADOW_ROOM))
            clipToPadding = false; clipChildren = false
        }
        // عرضِ هر خانه از عرضِ صفحه حساب می‌شود.
        val avail = (resources.displayMetrics.widthPixels / resources.displayMetrics.density) - 32 - NAV_HEIGHT
        // Example: a 360dp screen gives 360 − 32 − 62 = 266, and (266 − 20) / 3 = 82dp. A 320dp
        // screen gives 68.7, which is raised to 72. A 412dp screen gives 99.3, which is capped at
        // 96.
        val slot = ((avail - 10 - 10) / 3f).coerceIn(72f, 96f).toInt()

        val pill = FrameLayout(ctx).apply {
            background = rounded(dpf(31f), base, max(1, dp(0.75f)), Palette.line)
            setPadding(dp(5), dp(5), dp(5), dp(5))
        }.also(::floating)
        indicator = View(ctx).apply {
            background = rounded(dpf(26f),
                Palette.withAlpha(if (Palette.night) Color.WHITE else Palette.text, if (Palette.night) 0.09f else 0.055f))
        }
        // The indicator is one slot wide and left-aligned like navRow in the same pill. A
        // translationX equal to an item's left therefore lines it up under that item.
        pill.addView(indicator, frame(dp(slot), MATCH, Gravity.LEFT))
        navRow = ctx.row()
        TabId.values().forEach { id -> navRow.addView(navItem(id), lp(dp(slot), MATCH)) }
        pill.addView(navRow, frame(WRAP, MATCH, Gravity.LEFT))
        // The pill's height is fixed to NAV_HEIGHT, the same size as the round scan button beside
        // it.
        bar.addView(pill, lp(WRAP, dp(NAV_HEIGHT)))
        bar.addView(FrameLayout(ctx).apply {
            contentDescription = "اسکن QR ورود"
            background = ctx.pressable(oval(base).apply {
                setStroke(max(1, dp(0.75f)), Palette.line)
            }, dpf(31f))
            isClickable = true
            setOnClickListener { openScanner() }
            floating(this)
            addView(ImageView(ctx).apply {
                setImageDrawable(ctx.tinted(R.drawable.ic_scan, Palette.text))
            }, frame(dp(24), dp(24), Gravity.CENTER))
            // The touch listener returns false, so the click listener above still fires.
            pressFeedback(this)
        }, lp(dp(NAV_HEIGHT), dp(NAV_HEIGHT)).margins(0, 0, dp(10), 0))
        return bar
    }

    private fun floating(view: View) {
        // Lower elevation at night. The shadow colors need API 28 (P), so older devices keep the
        // default shadow.
        view.elevation = dpf(if (Palette.night) 2f else 8f)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.outlineAmbientShadowColor = Palette.withAlpha(Color.BLACK, 0.18f)
            view.outlineSpotShadowColor = Palette.withAlpha(Color.BLACK, 0.22f)
        }
    }

    private fun navItem(id: TabId): View {
        val ctx = this
        val item = ctx.column(Gravity.CENTER).apply {
            isClickable = true; contentDescription = id.title
            setOnClickListener { select(id) }
        }
        val iconBox = FrameLayout(ctx)
        val icon = ImageView(ctx)
        iconBox.addView(icon, frame(dp(24), dp(24), Gravity.CENTER))
        item.addView(iconBox, lp(dp(46), dp(26)))
        val text = label(id.title, 10.5f, Palette.muted, W.MEDIUM, Gravity.CENTER, 1f)
        item.addView(text, lp(WRAP).margins(dp(3), 0, 0, 0))
        pressFeedback(item)
        // Registers the item for renderNav. The key is the TabId, so calling this twice for one id
        // replaces the entry.
        navItems[id] = NavItem(item, icon, text)
        return item
    }

    /** بازخوردِ فشار: کوچک‌شدنِ کوتاه هنگامِ لمس. */
    private fun pressFeedback(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(110).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
            }
            // Returning false leaves the view's own press and click handling intact; the listener
            // only adds the scale animation.
            false
        }
    }

    private fun renderNav(animate: Boolean) {
        for ((id, item) in navItems) {
            val active = id == current
            item.icon.setImageDrawable(tinted(id.icon, if (active) Palette.primary else Palette.muted))
            item.text.setTextColor(if (active) Palette.primary else Palette.muted)
            // همان خانوادهٔ متن، ضخامتِ متفاوت.
            item.text.typeface = Fonts.get(
                this, if (active) W.BOLD else W.MEDIUM
            )
        }
        val activeView = navItems.getValue(current).root
        // Read lazily because left is still 0 before layout. For an 82dp slot, CONTACTS sits at
        // left 2 × dp(82).
        val target = { activeView.left.toFloat() }
        fun move() {
            val x = target()
            if (animate) {
                indicator.animate().translationX(x).setDuration(320)
                    .setInterpolator(OvershootInterpolator(0.9f)).start()
                // نشانگر کمی فشرده می‌شود و برمی‌گردد.
                indicator.animate().scaleY(0.94f).setDuration(120).withEndAction {
                    indicator.animate().scaleY(1f).setDuration(200).start()
                }.start()
            } else indicator.translationX = x
        }
        // On the first build the items are not laid out yet, so the move waits for a post.
        if (activeView.isLaidOut) move() else activeView.post { move() }
    }

    private fun refreshBadge() {
        if (!::badge.isInitialized) return
        val n = Store.unreadCount(this)
        badge.visibility = if (n > 0) View.VISIBLE else View.GONE
        // Counts above 99 show the fixed "۹۹+" text. Otherwise Fa.digits formats the number, for
        // example 150 shows "۹۹+" and 7 shows Fa.digits(7).
        badge.text = if (n > 99) "۹۹+" else Fa.digits(n)
    }

    /** انتخابِ زبانه از بیرون. */
    fun showTab(id: TabId) = select(id)

    private fun select(id: TabId) {
        // Reselecting the current tab scrolls it to the top instead of switching.
        if (id == current) { tabs[id]?.scrollToTop(); return }
        val oldTab = tabs.getValue(current)
        val newView = tabs.getValue(id).view
        // onHidden runs before current changes, and renderNav runs after, so the new item is
        // highlighted.
        oldTab.onHidden()
        current = id
        renderNav(animate = true)
        // محو + کمی جابه‌جایی.
        oldTab.view.visibility = View.GONE
        // The new tab starts invisible and 6dp lower, then fades and slides into place over 180ms.
        newView.alpha = 0f; newView.translationY = dpf(6f); newView.visibility = View.VISIBLE
        newView.animate().alpha(1f).translationY(0f).setDuration(180).start()
        // Called after the view is made visible, mirroring onHidden on the old tab.
        tabs[id]?.onShown()
    }

    companion object {
        private const val STATE_TAB = "tab"
        /**
         * Used in dp for the pill height, the scan button size and the slot-width calculation.
         */
        const val NAV_HEIGHT = 62
        /** فاصلهٔ نوار از پایینِ صفحه. */
        const val NAV_BOTTOM = 14
        /** فضای پایینِ محتوا که زیرِ نوار می‌ماند. */
        const val CONTENT_BOTTOM = 112
        /**
         * Padding around the bar that keeps the pill's and scan button's shadows from being
         * clipped.
         */
        private const val SHADOW_ROOM = 12
        /**
         * Extra keys read by tabFrom and handleCalendarIntent.
         */
        private const val EXTRA_TAB = "open_tab"
        private const val EXTRA_EVENT = "event_id"

        fun notificationsIntent(context: Context) =
            Intent(context, NotificationsActivity::class.java)
        private const val EXTRA_CALL_PHONE = "call_phone"
        private const val EXTRA_CALL_NAME = "call_name"

        /**
         * Any of the extras may be null. getStringExtra then returns null, which
         * handleCalendarIntent treats as absent, so only the tab is switched.
         */
        fun calendarIntent(
            context: Context,
            eventId: String?,
            callPhone: String? = null,
            callName: String? = null,
        ) = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_TAB, TabId.CALENDAR.name)
            .putExtra(EXTRA_EVENT, eventId)
            .putExtra(EXTRA_CALL_PHONE, callPhone)
            .putExtra(EXTRA_CALL_NAME, callName)

        /**
         * Opens the main screen with the HOME tab selected.
         */
        fun callsIntent(context: Context) =
            Intent(context, MainActivity::class.java).putExtra(EXTRA_TAB, TabId.HOME.name)
    }
}
