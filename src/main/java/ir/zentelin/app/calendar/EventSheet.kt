/*
 * A bottom sheet for creating, editing or deleting a calendar event, booking a meeting, or
 * replying to an invitation from someone else. The constructor decides the mode: an existing event
 * the user does not own, outside meeting mode, gets the read-only invitation view; everything else
 * gets the editable form. The form keeps the chosen date, time and invitees in fields and rebuilds
 * the chips and people rows from them after every change. Saving, deleting and replying run the
 * API call through Async, then update CalendarStore or MeetingStore and dismiss on success, or
 * show the error label on failure.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import ir.zentelin.app.R
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.CalEvent
import ir.zentelin.app.data.CalPerson
import ir.zentelin.app.data.Meeting
import ir.zentelin.app.data.Store
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Fonts
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.hairline
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali

/**
 * The meeting argument selects the mode. Null means a plain event, "now" means an instant meeting,
 * and "later" means a booked meeting that gets a future-time check. Any other non-null value still
 * counts as a meeting but skips that check.
 */
class EventSheet(
    private val activity: Activity,
    private val existing: CalEvent?,
    day: Jalali.JDate,
    private val events: List<CalEvent>,
    private val meeting: String? = null,
    private val onMeetingCreated: ((Meeting) -> Unit)? = null,
) : Sheet(activity) {

    /**
     * The first stored account's phone, or empty when there is no account. It is only used to find
     * the user's own row in the invitation guest list.
     */
    private val me = Store.accounts(activity).firstOrNull()?.phone ?: ""

    /**
     * The picked date and time. They default to the given day at 09:00, are overwritten from an
     * existing event or the current hour, and are changed by the chip sheets.
     */
    private var y = day.year
    private var m = day.month
    private var d = day.day
    private var hour = 9
    private var minute = 0
    /**
     * The working invitee list. It is passed to PeopleSheet and submitted as phone numbers, and
     * phone is the identity used for dedupe and removal.
     */
    private val people = mutableListOf<CalPerson>()

    private val titleField = EditText(activity)
    private val dateBox = activity.row()
    private val peopleBox = activity.column()
    private val error = activity.label("", 12f, Palette.danger, W.MEDIUM, Gravity.CENTER, 1.6f)
    /**
     * Only assigned in form(), so the invitation view never touches it.
     */
    private lateinit var save: FButton

    init {
        when {
            // The user is invited to someone else's event, so the sheet only offers a reply and
            // never reaches the editing form.
            existing != null && !existing.mine && meeting == null -> invitation(existing)
            else -> {
                if (existing != null) {
                    val start = Jalali.local(existing.startsAt)
                    // Editing starts from the saved local start time and invitees, so the chips
                    // and people rows open already filled in.
                    y = start.year; m = start.month; d = start.day; hour = start.hour; minute = start.minute
                    people.addAll(existing.invitees)
                } else {
                    // Start an hour from now when the day is today.
                    val now = Jalali.local(System.currentTimeMillis())
                    if (now.year == y && now.month == m && now.day == d) {
                        // If it is 14:20 today, the form starts at 15:00. At 23:40 the hour is
                        // capped at 23 so it stays a valid hour of the same day.
                        hour = (now.hour + 1).coerceAtMost(23); minute = 0
                    }
                }
                form()
            }
        }
    }

    private fun form() {
        titleField.apply {
            hint = if (meeting != null) "عنوان جلسه (اختیاری)" else "عنوان رویداد"
            typeface = Fonts.get(activity, W.BOLD); textSize = 20f
            setTextColor(Palette.text); setHintTextColor(Palette.faint)
            setIncludeFontPadding(false)
            background = null                      // no box — just the line
            setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(10))
            isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_DONE
            textDirection = View.TEXT_DIRECTION_ANY_RTL; gravity = Gravity.START or Gravity.CENTER_VERTICAL
            filters = arrayOf(InputFilter.LengthFilter(120))
            // The caret goes after any prefilled title so typing appends to it.
            setText(existing?.title.orEmpty()); setSelection(text.length)
        }
        body.addView(titleField, lp())
        body.addView(activity.hairline())

        // No date/time chips for an instant meeting — it starts "now".
        if (meeting != "now") {
            // An instant meeting never shows the chips, but y/m/d/hour/minute still reach
            // Jalali.millis on submit.
            body.addView(dateBox, lp().apply { topMargin = activity.dp(18) })
            paintChips()
        }

        body.addView(peopleBox, lp().apply { topMargin = if (meeting == "now") activity.dp(14) else activity.dp(18) })
        paintPeople()

        val cta = when {
            existing != null -> "ذخیره\u200cی تغییرها"
            meeting == "now" -> "شروع جلسه"
            meeting != null -> "برنامه\u200cریزی جلسه"
            else -> "ذخیره"
        }
        // The button label depends on the mode: editing, instant meeting, booked meeting, or new
        // event, checked in that order.
        save = activity.button(cta) { submit() }
        body.addView(error, lp().apply { topMargin = activity.dp(10) }); error.visibility = View.GONE
        body.addView(save, lp().apply { topMargin = activity.dp(14) })

        if (existing != null && meeting == null) {
            // Deleting needs two taps. The first tap arms the button and changes its label, and
            // the second tap within 3000 ms calls remove(). After the delay the button is disarmed
            // and its label is restored.
            var armed = false
            val delete = activity.button("حذف رویداد", FButton.Kind.GHOST)
            delete.text.setTextColor(Palette.danger)
            delete.setOnClickListener {
                if (!armed) {
                    armed = true; delete.text.text = "مطمئنید؟ دوباره بزنید"
                    delete.postDelayed({ armed = false; delete.text.text = "حذف رویداد" }, 3000)
                } else remove(delete)
            }
            body.addView(delete, lp().apply { topMargin = activity.dp(6) })
        }

        fun gate() {
            // Meetings can be saved with an empty title. Plain events need at least one
            // non-whitespace character.
            save.isEnabled = meeting != null || titleField.text.toString().isNotBlank()
            save.isClickable = save.isEnabled
        }
        titleField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { gate() }
        })
        // Run once so the button state matches any prefilled title before the user types.
        gate()
        // The keyboard's Done key submits only while gate() leaves save enabled.
        titleField.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE && save.isEnabled) { submit(); true } else false
        }
        // focus lands on the title — open the keyboard with the sheet
        if (existing == null) {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            titleField.requestFocus()
        }
    }

    private fun paintChips() {
        // Both chips are rebuilt from the current fields. Each picker callback writes the fields
        // and calls this again, so the labels always show the latest choice.
        dateBox.removeAllViews()
        dateBox.addView(chip(activity, R.drawable.ic_calendar, CalFmt.day(y, m, d)) {
            DateSheet(activity, Jalali.JDate(y, m, d), events) { y = it.year; m = it.month; d = it.day; paintChips() }.show()
        })
        dateBox.addView(chip(activity, R.drawable.ic_clock, CalFmt.hm(hour, minute)) {
            TimeSheet(activity, hour, minute, if (meeting != null) "ساعت جلسه" else "ساعت رویداد") { h, mi ->
                hour = h; minute = mi; paintChips()
            }.show()
        }, lp(LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = activity.dp(8) })
    }

    private fun paintPeople() {
        // All rows are rebuilt from people on every change, so the list view never drifts from the
        // data.
        peopleBox.removeAllViews()
        for (p in people) {
            val row = activity.row().apply { setPadding(activity.dp(4), activity.dp(6), activity.dp(0), activity.dp(6)) }
            row.addView(AvatarView(activity).apply { set(p.name, null) }, lp(activity.dp(34), activity.dp(34)))
            val texts = activity.column()
            val name = p.name.ifBlank { Fa.phone(p.phone) }
            texts.addView(activity.label(name, 14f, Palette.text, W.MEDIUM, lineSpacing = 1.2f).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; textDirection = View.TEXT_DIRECTION_RTL
            }, lp())
            // Show the invitee's reply when the saved event has one.
            existing?.invitees?.find { it.phone == p.phone }?.let { inv ->
                val (word, good) = CalFmt.status(inv.status)
                // The second value from CalFmt.status picks the colour: true is success, false is
                // danger, and anything else is muted.
                val tone = when (good) { true -> Palette.success; false -> Palette.danger; else -> Palette.muted }
                texts.addView(activity.label(word, 12f, tone, lineSpacing = 1.2f), lp().apply { topMargin = activity.dp(2) })
            }
            row.addView(texts, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = activity.dp(12); marginEnd = activity.dp(8)
            })
            // Removes this person from the invite list.
            val remove = FrameLayout(activity).apply {
                contentDescription = "حذف ${p.name}"
                background = activity.pressable(null, activity.dpf(18f)); isClickable = true
                addView(activity.icon(R.drawable.ic_close, Palette.faint, 16),
                    frame(activity.dp(16), activity.dp(16), Gravity.CENTER))
                // Every entry with this phone is removed, then the list is repainted.
                setOnClickListener { people.removeAll { it.phone == p.phone }; paintPeople() }
            }
            row.addView(remove, lp(activity.dp(36), activity.dp(36)))
            peopleBox.addView(row, lp())
        }
        peopleBox.addView(chip(activity, R.drawable.ic_plus, if (people.isEmpty()) "افزودن مخاطب" else "افزودن نفر دیگر") {
            PeopleSheet(activity, people) {
                // A pick whose phone is already listed is ignored, which keeps the list free of
                // duplicates.
                if (people.none { pp -> pp.phone == it.phone }) people += it
                paintPeople()
            }.show()
        }, lp(LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = activity.dp(if (people.isEmpty()) 0 else 4) })
    }

    private fun submit() {
        val title = titleField.text.toString().trim()
        val at = Jalali.millis(y, m, d, hour, minute)
        // Meetings branch off before the title check because their title is optional.
        if (meeting != null) { submitMeeting(title, at); return }
        // Nothing happens if the title is blank or the date and time cannot be converted to a
        // timestamp. The same applies below when there is no stored account.
        if (title.isEmpty() || at == null) return
        val owner = Store.accounts(activity).firstOrNull() ?: return
        // The API takes invitees as a list of phone numbers.
        val invitees = people.map(CalPerson::phone)
        error.visibility = View.GONE
        // The button shows a loading state while Async.run does the call, and the callback clears
        // it.
        save.loading = true
        Async.run(activity, {
            if (existing == null)
                Api.client.createEvent(owner, title, at, null, false, invitees)
            else
                Api.client.updateEvent(owner, existing.id, title, at, null, false, invitees)
        }) { r ->
            save.loading = false
            // The returned event is stored locally before the sheet closes.
            r.onSuccess { CalendarStore.put(activity, it); dismiss() }
            r.onFailure { error.setText(Async.message(it)); error.visibility = View.VISIBLE }
        }
    }

    // A meeting booked for later must start at least 30 seconds from now.
    private fun submitMeeting(title: String, at: Long?) {
        val later = meeting == "later"
        // Example: a time 10 seconds from now is rejected with the error label. A null timestamp
        // is also rejected, but only in "later" mode.
        if (later && (at == null || at < System.currentTimeMillis() + 30_000)) {
            error.setText("زمان جلسه باید در آینده باشد."); error.visibility = View.VISIBLE; return
        }
        val owner = Store.accounts(activity).firstOrNull() ?: return
        val invitees = people.map(CalPerson::phone)
        error.visibility = View.GONE
        save.loading = true
        // Only "later" sends its time; any other mode sends none, so the meeting starts now.
        Async.run(activity, { Api.client.createMeeting(owner, title, at.takeIf { later }, invitees) }) { r ->
            save.loading = false
            // The meeting is stored, the sheet is closed, and only then is the caller's callback
            // invoked.
            r.onSuccess { created -> MeetingStore.put(created); dismiss(); onMeetingCreated?.invoke(created) }
            r.onFailure { error.setText(Async.message(it)); error.visibility = View.VISIBLE }
        }
    }

    private fun remove(btn: FButton) {
        val owner = Store.accounts(activity).firstOrNull() ?: return
        // Only a saved event has an id to delete.
        val eventId = existing?.id ?: return
        btn.loading = true
        Async.run(activity, { Api.client.deleteEvent(owner, eventId) }) { r ->
            btn.loading = false
            // On success the local copy is dropped by id and the sheet closes.
            r.onSuccess { CalendarStore.remove(activity, eventId); dismiss() }
            r.onFailure { error.setText(Async.message(it)); error.visibility = View.VISIBLE }
        }
    }

    // ── an event addressed to me: accept or decline, nothing else to do ────
    private fun invitation(ev: CalEvent) {
        val at = Jalali.local(ev.startsAt)
        body.addView(activity.label(ev.title, 19f, Palette.text, W.BOLD, lineSpacing = 1.3f), lp())
        body.addView(activity.label(CalFmt.day(at.year, at.month, at.day) +
            " · ساعت ${CalFmt.hm(at.hour, at.minute)}", 14f, Palette.muted, lineSpacing = 1.4f),
            lp().apply { topMargin = activity.dp(8) })
        // The host line uses the owner's name when it is not blank, otherwise the formatted phone,
        // otherwise an empty string.
        val host = ev.owner?.name?.takeIf { it.isNotBlank() } ?: ev.owner?.phone?.let(Fa::phone).orEmpty()
        body.addView(hint(activity, "دعوت از طرف $host"), lp().apply { topMargin = activity.dp(4) })

        // The whole guest list, host first.
        val guests = (listOfNotNull(ev.owner) + ev.invitees)
        // The participant list is only shown when someone besides the host is on it.
        if (guests.size > 1) {
            body.addView(hint(activity, "شرکت\u200cکننده\u200cها"), lp().apply {
                topMargin = activity.dp(20); bottomMargin = activity.dp(4)
            })
            for (g in guests) {
                val isMe = g.phone == me
                // The host's own row carries no verdict.
                val verdict = if (g == ev.owner) null
                              else CalFmt.status(if (isMe) ev.status else g.status)
                val row = activity.row().apply { setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6)) }
                row.addView(AvatarView(activity).apply { set(g.name, null) }, lp(activity.dp(32), activity.dp(32)))
                val who = when { isMe -> "شما"; else -> g.name.ifBlank { Fa.phone(g.phone) } }
                row.addView(activity.label(who, 14f, Palette.text, W.MEDIUM, lineSpacing = 1.2f).apply {
                    textDirection = View.TEXT_DIRECTION_RTL
                }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = activity.dp(12) })
                verdict?.let { (word, good) ->
                    val tone = when (good) { true -> Palette.success; false -> Palette.danger; else -> Palette.muted }
                    row.addView(activity.label(word, 12f, tone, lineSpacing = 1.2f))
                }
                body.addView(row, lp())
            }
        }

        // May be null. In that case reply() returns without calling the API.
        val owner = Store.accounts(activity).firstOrNull()

        body.addView(error, lp().apply { topMargin = activity.dp(10) }); error.visibility = View.GONE

        val actions = activity.row()
        // Once the user has accepted, the decline button's label changes to a leave label, and it
        // still sends a negative reply.
        val decline = activity.button(if (ev.status == "accepted") "خروج از رویداد" else "رد", FButton.Kind.SOFT)
        val accept = activity.button("قبول")
        fun reply(yes: Boolean, btn: FButton) {
            val account = owner ?: return
            btn.loading = true
            Async.run(activity, { Api.client.respondEvent(account, ev.id, yes) }) { r ->
                btn.loading = false
                r.onSuccess {
                    // The reply is saved locally by copying the event with the new status, instead
                    // of reloading it from the server.
                    CalendarStore.put(activity, ev.copy(status = if (yes) "accepted" else "declined")); dismiss()
                }
                    .onFailure { error.setText(Async.message(it)); error.visibility = View.VISIBLE }
            }
        }
        decline.setOnClickListener { reply(false, decline) }
        accept.setOnClickListener { reply(true, accept) }
        // An already accepted invitation only offers leaving; otherwise
        // accept sits beside decline.
        if (ev.status != "accepted")
            actions.addView(accept, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = activity.dp(8) })
        // The decline button always shares the row, and takes the full width when accept is left
        // out.
        actions.addView(decline, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(actions, lp().apply { topMargin = activity.dp(22) })
    }
}
