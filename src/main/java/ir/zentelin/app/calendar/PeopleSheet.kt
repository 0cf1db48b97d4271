/*
 * Lets the user pick one invitee from the address book in a bottom sheet. Only numbers registered
 * with the server are listed, less those already in the given list, so an invitation always
 * reaches an account. A tap dismisses the sheet, then passes the person to onPick.
 */
package ir.zentelin.app.calendar

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import ir.zentelin.app.contacts.Contacts
import ir.zentelin.app.contacts.Photos
import ir.zentelin.app.data.CalPerson
import ir.zentelin.app.ui.*
import ir.zentelin.app.util.Fa

/** Contact picker (bottom sheet) for an event's invitees; a tap returns the person and closes it. */
class PeopleSheet(a: Activity, picked: List<CalPerson>, onPick: (CalPerson) -> Unit) : Sheet(a) {

    init {
        body.addView(a.label("افزودن مخاطب", 15f, Palette.text, W.BOLD), lp())

        val registered = Contacts.registered(a)
        val taken = picked.map { it.phone }.toSet()
        val list = Contacts.load(a).filter { it.phone in registered && it.phone !in taken }
        // Without contacts permission, or with no registered contact left, only a hint shows.
        if (list.isEmpty()) {
            body.addView(hint(a, "مخاطبِ عضوی پیدا نشد."), lp().margins(top = a.dp(10)))
        } else {
            // Capped at half the screen, like the day sheet's list.
            val scroll = MaxScroll(a, (a.resources.displayMetrics.heightPixels * 0.50f).toInt()).apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            val rows = a.column()
            for (c in list) {
                // load() uses the number as the name when the entry has none.
                val name = if (c.name == c.phone) "" else c.name
                rows.addView(a.row().apply {
                    setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(8))
                    background = a.pressable(null, a.dpf(14f))
                    isClickable = true
                    setOnClickListener { dismiss(); onPick(CalPerson(c.phone, name)) }
                    addView(AvatarView(a).apply { set(name, Photos.cached(c.photo)) }, lp(a.dp(34), a.dp(34)))
                    addView(a.column().apply {
                        addView(a.label(name.ifBlank { Fa.phone(c.phone) }, 14f, Palette.text, W.MEDIUM).asName(), lp())
                        if (name.isNotBlank()) addView(a.label(Fa.phone(c.phone), 12f, Palette.muted), lp().margins(top = a.dp(2)))
                    }, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).margins(start = a.dp(12)))
                }, lp())
            }
            scroll.addView(rows)
            body.addView(scroll, lp().margins(top = a.dp(10)))
        }
    }
}
