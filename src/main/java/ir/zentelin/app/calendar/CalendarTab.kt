/*
 * Shows a Jalali month grid in a tab. Above the grid is a header with the month title, a Today
 * jump and month arrows, and a floating button opens the event editor. The tab keeps the shown
 * year and month, the selected date and a cached event list. Every change to these ends in
 * renderMonth, which pushes today, the selection, the month and its event marks into MonthView.
 * Events are reloaded from CalendarStore when the tab is built, shown or focused on an event, and
 * on "calendar" or "account" events; onShown also starts a background sync.
 */
package ir.zentelin.app.calendar

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import ir.zentelin.app.R
import ir.zentelin.app.data.Store
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.main.HostActivity
import ir.zentelin.app.main.Tab
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

/** Personal calendar: month grid with a header bar, a popup of the picked day's events and a "+" button for new events. */
class CalendarTab(private val host: HostActivity) : Tab(host) {
    override val view = FrameLayout(host)
    private val grid = MonthView(host)
    private val title = host.label("", 19f, Palette.text, W.BOLD, lineSpacing = 1.2f)
    private val todayButton = host.label("امروز", 12f, Palette.primary, W.BOLD, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 1.2f)

    /**
     * Overwritten in init from the current local date before the first render, so this value is
     * never shown.
     */
    private var year = 1405
    private var month = 1
    /**
     * Has no initializer, so Kotlin requires init to assign it before use, which the code does
     * from the current date.
     */
    private var selected: Jalali.JDate
    private var events = emptyList<CalEvent>()

    init {
        val now = Jalali.local(System.currentTimeMillis())
        selected = Jalali.JDate(now.year, now.month, now.day)
        year = now.year
        month = now.month

        val root = host.column()

        // Header row: month title … Today … month arrows.
        val bar = host.row().apply { setPadding(host.dp(8), host.dp(6), host.dp(20), 0) }
        bar.addView(title, lp(WRAP_CONTENT))
        todayButton.background = host.pressable(null, host.dpf(14f))
        todayButton.isClickable = true
        todayButton.setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6))
        todayButton.setOnClickListener { goToday() }
        bar.addView(todayButton, lp(WRAP_CONTENT).margins(start = host.dp(6)))
        bar.addView(View(host), lp(0, 1, 1f))
        bar.addView(monthArrow(host, forward = false) { shift(-1) }, lp(host.dp(44), host.dp(44)))
        bar.addView(monthArrow(host, forward = true) { shift(1) }, lp(host.dp(44), host.dp(44)))
        root.addView(bar, lp(height = host.dp(48)))

        grid.onPick = { pick(it) }
        grid.onSwipe = { shift(it) }
        root.addView(grid, lp(height = 0, weight = 1f).margins(start = host.dp(8), end = host.dp(8), top = host.dp(4), bottom = host.dp(146)))
        view.addView(root, frame(MATCH_PARENT, MATCH_PARENT))

        // "+" FAB for a new event.
        val fab = FrameLayout(host).apply {
            contentDescription = "رویداد جدید"
            background = host.pressable(oval(Palette.primary), host.dpf(26f))
            isClickable = true
            elevation = host.dpf(if (Palette.night) 2f else 6f)
            setOnClickListener { create() }
            addView(host.icon(R.drawable.ic_plus, Palette.onPrimary, size = 24), frame(host.dp(24), host.dp(24), Gravity.CENTER))
        }
        // The button sits in the bottom-end corner: 84dp margin plus 52dp height reaches 136dp,
        // inside the grid's 146dp bottom margin, so it does not cover day cells.
        view.addView(fab, frame(host.dp(52), host.dp(52), Gravity.END or Gravity.BOTTOM).apply {
            marginEnd = host.dp(20); bottomMargin = host.dp(84)
        })

        events = CalendarStore.events(host)
        render()
    }

    /** Move the grid by delta months, with a horizontal slide in the swipe direction. */
    private fun shift(delta: Int) {
        var ny = year; var nm = month + delta
        // Wraps across year ends, e.g. month 12 with delta 1 gives nm 13, which becomes month 1 of
        // year + 1; a delta of -1 from month 1 gives month 12 of the previous year.
        if (nm > 12) { nm = 1; ny++ } else if (nm < 1) { nm = 12; ny-- }
        // A month outside years 1201..1599 is refused with no animation and no state change.
        if (ny !in 1201..1599) return
        // For delta 1, dir is -28dp: the grid fades out sliding left, then the new month starts at
        // +28dp and slides back to 0.
        val dir = host.dpf(28f) * -delta  // outgoing slides this way offscreen; incoming enters from the other
        // Stored now, so a move made while this one still fades out starts from the new month.
        year = ny; month = nm
        // Stops an in-flight slide so that the new one starts from the grid's current position.
        grid.animate().cancel()
        grid.animate().alpha(0f).translationX(dir).setDuration(110)
            .withEndAction {
                // The grid is redrawn only after the fade-out ends, so the old month stays drawn
                // while it leaves.
                renderMonth()
                grid.translationX = -dir
                grid.animate().alpha(1f).translationX(0f).setDuration(160).start()
            }.start()
    }

    /**
     * Resets both the selection and the shown month to today; it is also used by scrollToTop.
     */
    private fun goToday() {
        val now = Jalali.local(System.currentTimeMillis())
        selected = Jalali.JDate(now.year, now.month, now.day); year = now.year; month = now.month
        render()
    }

    /** Pick a date: select it and pop up that day's events (tap one to open). */
    private fun pick(d: Jalali.JDate) {
        selected = d; renderMonth()
        // Declined events are dropped. If nothing remains, no popup opens, but the selection has
        // already moved.
        val dayItems = CalendarStore.ofDay(events, d.year, d.month, d.day).filter { it.status != "declined" }
        if (dayItems.isEmpty()) return
        // Phone of the first stored account, or an empty string when there are no accounts.
        val mePhone = Store.accounts(host).firstOrNull()?.phone ?: ""
        DaySheet(host, d, dayItems, mePhone) { open(it) }.show()
    }

    private fun renderMonth() {
        title.text = Fa.monthName(month) + " " + Fa.digits(year)
        val now = Jalali.local(System.currentTimeMillis())
        grid.today = Jalali.JDate(now.year, now.month, now.day)
        grid.selected = selected
        grid.show(year, month)
        grid.marks = marksOf(events, year, month)
        // "Today" jump shows whenever the grid is on another month or another day than today.
        todayButton.visibility = if (year == now.year && month == now.month && selected == grid.today) View.GONE else View.VISIBLE
    }

    private fun render() = renderMonth()

    private fun create() {
        // A null event opens the editor for a new event, dated on the selected day.
        EventSheet(host, null, selected, events).show()
    }

    private fun open(e: CalEvent) {
        // Gives the editor the local Jalali date of the event's start.
        val st = Jalali.local(e.startsAt)
        EventSheet(host, e, Jalali.JDate(st.year, st.month, st.day), events).show()
    }

    /** Jump the calendar to the date of event [eventId] and open it. */
    fun focus(eventId: String) {
        // An unknown id returns without moving the grid or changing the selection.
        val e = CalendarStore.find(host, eventId) ?: return
        val st = Jalali.local(e.startsAt)
        selected = Jalali.JDate(st.year, st.month, st.day); year = st.year; month = st.month
        // Reloads events before opening, so the editor gets the current list.
        events = CalendarStore.events(host); render(); open(e)
    }

    override fun onShown() {
        events = CalendarStore.events(host); render()
        CalendarStore.syncAsync(host) // sync in the background each time the tab is shown
    }
    /**
     * Other event names are ignored.
     */
    override fun onEvent(event: String) { if (event == "calendar" || event == "account") { events = CalendarStore.events(host); render() } }
    override fun scrollToTop() = goToday()
}
