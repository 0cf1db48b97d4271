/*
 * Screen for the account's group meetings, opened from MeetingsBar. It finishes at once when not
 * signed in; otherwise it builds a 56dp header with back button and title, two buttons that open
 * EventSheet to start a meeting now or book one for later, and the list of MeetingStore's
 * meetings. paint() rebuilds the list from MeetingStore; it runs on "meeting" events, and each
 * resume asks for a sync. A row shares the meeting's link, and the host's own rows can delete it.
 */
package ir.zentelin.app.main

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import ir.zentelin.app.R
import ir.zentelin.app.calendar.CalendarStore
import ir.zentelin.app.calendar.EventSheet
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Meeting
import ir.zentelin.app.data.Store
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.asName
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

/** The meetings list: start or book one, share its link, delete one's own. */
class MeetingsActivity : HostActivity() {
    private lateinit var list: LinearLayout
    /** Kept in a field so the same lambda instance is given to listen and unlisten. */
    private val onEvent: (String) -> Unit = { if (it == "meeting") paint() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.signedIn(this)) { finish(); return }
        Palette.applyTo(this)
        val root = column().apply {
            setBackgroundColor(Palette.bg)
            addView(row().apply {
                setPadding(dp(8), 0, dp(8), 0)
                addView(iconButton(R.drawable.ic_back, "بازگشت") { finish() })
                addView(label("جلسه\u200cهای گروهی", 15f, Palette.text, W.BOLD),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = this@MeetingsActivity.dp(4)))
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, this@MeetingsActivity.dp(56)))

            addView(row().apply {
                addView(button("شروع همین حالا") { create("now") }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(button("برنامه\u200cریزی", FButton.Kind.SOFT) { create("later") },
                    lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = this@MeetingsActivity.dp(8)))
            }, lp().margins(start = dp(16), end = dp(16), bottom = dp(8)))

            list = column().apply { setPadding(dp(16), 0, dp(16), dp(24)) }
            addView(ScrollView(this@MeetingsActivity).apply { addView(list) }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        paint()
        Events.listen(onEvent)
    }

    /** Opens the meeting form; "now" starts at once, "later" asks for a date and time. */
    private fun create(mode: String) {
        val now = Jalali.local(System.currentTimeMillis())
        EventSheet(this, null, Jalali.JDate(now.year, now.month, now.day), CalendarStore.events(this), mode).show()
    }

    private fun paint() {
        list.removeAllViews()
        val items = MeetingStore.items()
        if (items.isEmpty()) {
            list.addView(label("هنوز جلسه\u200cای نیست.", 13f, Palette.muted), lp().margins(top = dp(24)))
            return
        }
        for (m in items) list.addView(row(m), lp())
    }

    private fun row(m: Meeting) = row().apply {
        setPadding(0, dp(10), 0, dp(10))
        addView(ringIcon(R.drawable.ic_meeting, Palette.text, 40, 18), lp(dp(40), dp(40)))
        addView(column().apply {
            addView(label(m.title.ifBlank { "جلسه\u200cی گروهی" }, 14f, Palette.text, W.MEDIUM).asName(), lp())
            // A meeting without a start time runs now.
            addView(label(m.startsAt?.let(Fa::dateTime) ?: "همین حالا", 12f, Palette.muted),
                lp().margins(top = this@MeetingsActivity.dp(4)))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = dp(12), end = dp(8)))
        addView(iconButton(R.drawable.ic_external, "اشتراک\u200cگذاری", Palette.muted) { share(m) })
        // Only the host can delete a meeting.
        if (m.mine) addView(iconButton(R.drawable.ic_trash, "حذف جلسه", Palette.danger) { delete(m) })
    }

    private fun share(m: Meeting) {
        val text = "${m.title.ifBlank { "جلسه\u200cی گروهی" }}\n${MeetingStore.link(m.code)}"
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "اشتراک\u200cگذاری جلسه"))
    }

    private fun delete(m: Meeting) {
        val account = Store.accounts(this).firstOrNull() ?: return
        Async.run(this, { Api.client.deleteMeeting(account, m.code) }) { r ->
            r.onSuccess { MeetingStore.remove(m.code) }
            r.onFailure { snack(Async.message(it), true) }
        }
    }

    override fun onResume() { super.onResume(); if (::list.isInitialized) MeetingStore.syncAsync(this) }
    override fun onDestroy() { Events.unlisten(onEvent); super.onDestroy() }
}
