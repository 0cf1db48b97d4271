/*
 * Builds shared pieces for account screens: a phone label, an "add another number" row that opens
 * the auth add flow, and a confirmation sheet that signs out of all stored accounts. Each builder
 * takes the host activity and assembles its views with the ui extension helpers. Only the sheet's
 * danger button calls ZentelinApp.signOutAll.
 */
package ir.zentelin.app.main

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.R
import ir.zentelin.app.auth.AuthActivity
import ir.zentelin.app.data.Store
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa

/** Formats a phone number as an LTR digit run aligned to the view's start within an RTL layout. */
fun phoneLabel(a: Activity, phone: String, size: Float): TextView =
    a.label(Fa.phone(phone), size, Palette.muted, lineSpacing = 1.2f).apply {
        // LTR direction keeps the phone's digits in order inside an RTL layout, and view-start
        // alignment keeps the run on the layout's start side.
        textDirection = View.TEXT_DIRECTION_LTR
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

/** A pressable row that starts adding another account. */
fun addRow(a: HostActivity, size: Int, subtitle: String? = null): View =
    a.row(if (subtitle == null) Gravity.CENTER_VERTICAL else Gravity.TOP or Gravity.CENTER_VERTICAL).apply {
        setPadding(a.dp(8), a.dp(14), a.dp(8), a.dp(14))
        background = a.pressable(null, a.dpf(14f))
        isClickable = true
        setOnClickListener { a.startActivity(AuthActivity.addIntent(a)) }
        // The ring uses the full size and the inner glyph two fifths of it, with integer division:
        // a size of 40 gives 16.
        addView(a.ringIcon(R.drawable.ic_plus, Palette.primary, (size), (size * 2 / 5)))
        addView(a.column().apply {
            addView(a.label("افزودن شماره\u200cی دیگر", 14f, Palette.primary, W.MEDIUM, lineSpacing = 1.2f), lp())
            if (subtitle != null) {
                addView(a.label(subtitle, 12f, Palette.muted, lineSpacing = 1.6f), lp().margins(a.dp(5)))
            }
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = a.dp(14)).apply {
            if (subtitle != null) topMargin = a.dp(2)
        })
    }

/** Asks for confirmation before signing out of every stored account. */
fun confirmSignOutAll(a: HostActivity) {
    // Read once while the sheet is built, so the count in the message does not follow later
    // account changes.
    val count = Store.accounts(a).size
    val sheet = Sheet(a)
        .header(
            "خروج از همه\u200cی حساب\u200cها",
            "هر ${Fa.digits(count)} شماره، قفل و اطلاعات فینگت از این گوشی پاک می\u200cشود. برای ورود دوباره، کد پیامکی لازم است.",
        )
    sheet.body.addView(
        a.button("خروج از همه", FButton.Kind.DANGER) {
            // The sheet is dismissed before signOutAll runs.
            sheet.dismiss()
            ZentelinApp.signOutAll(a)
        },
        lp().margins(a.dp(22)),
    )
    sheet.body.addView(
        a.button("انصراف", FButton.Kind.GHOST) { sheet.dismiss() },
        lp().margins(a.dp(4)),
    )
    sheet.show()
}
