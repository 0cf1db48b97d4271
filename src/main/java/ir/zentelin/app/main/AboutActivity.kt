/*
 * Builds the About screen in code, with no layout file. A fixed header holds a back button. Below
 * it, a scrolling column holds the brand block, version rows, three numbered steps, privacy rows
 * and a website row. onCreate assembles these views top to bottom using the shared UI helpers:
 * value formats the trailing text of rows, each step call appends one numbered row, and openSite
 * handles clicks on the last row.
 */
package ir.zentelin.app.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.R
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.groupLabel
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.iconButton
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.listRow
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.rowDivider
import ir.zentelin.app.util.Fa

/** «درباره‌ی فینگت» — what Zentelin is, how logging in works, what stays private, the version, and the site. */
class AboutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before root or any later view reads a Palette color.
        Palette.applyTo(this)
        val root = column().apply { setBackgroundColor(Palette.bg) }

        val header = row().apply {
            setPadding(dp(8), 0, dp(8), 0)
            addView(iconButton(R.drawable.ic_back, "بازگشت") { finish() })
        }
        // The header has a fixed 56dp height and sits outside the ScrollView, so the back button
        // stays in place while the page scrolls.
        root.addView(header, lp(height = dp(56)))

        val page = column().apply {
            setPadding(dp(12), 0, dp(12), dp(32))
        }

        // brand block
        page.addView(column(Gravity.CENTER_HORIZONTAL).apply {
            val mark = ImageView(this@AboutActivity).apply {
                setImageResource(R.drawable.brand_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // The mark is a 72dp square, and FIT_CENTER scales the drawable to fit inside it while
            // keeping its aspect ratio.
            addView(mark, lp(this@AboutActivity.dp(72), this@AboutActivity.dp(72)))
            addView(label(getString(R.string.app_name), 22f, Palette.text, W.BLACK, Gravity.CENTER),
                lp().margins(this@AboutActivity.dp(16)))
            addView(label("تماس رایگان و ورود امن به سایت‌ها", 13f, Palette.muted,
                gravity = Gravity.CENTER), lp().margins(this@AboutActivity.dp(6)))
            addView(label("نسخه‌ی ${Fa.digits("0.1.42")}", 12f, Palette.primary,
                W.MEDIUM, Gravity.CENTER), lp().margins(this@AboutActivity.dp(12)))
        }, lp().margins(dp(8)))

        page.addView(groupLabel("نسخه"), lp().margins(dp(34), dp(2)))
        // This is the same version literal as the brand block above, so changing the version means
        // editing both calls.
        page.addView(listRow(R.drawable.ic_info, "نسخه", trailing = value(Fa.digits("0.1.42"))))
        page.addView(rowDivider())
        page.addView(listRow(R.drawable.ic_id, "شماره‌ی ساخت", trailing = value(Fa.digits(43))))
        page.addView(rowDivider())
        page.addView(listRow(R.drawable.ic_sparkle, "حالت", trailing = value("متصل به سرور")))

        // ---- how it works ----
        page.addView(groupLabel("فینگت چطور کار می‌کند"), lp().margins(dp(30), dp(6)))
        // Step numbers are passed by hand, so inserting a step means renumbering every call after
        // it.
        step(page, 1, "با مخاطبانی که فینگت دارند رایگان تماس صوتی و تصویری بگیرید؛ از زبانه‌ی مخاطبان یا تماس‌های اخیر.")
        step(page, 2, "برای ورود به یک سایت، «ورود با فینگت» را بزنید یا QR آن را با همین اپ اسکن کنید.")
        step(page, 3, "درخواست ورود یا ثبت‌نام روی گوشی‌تان می‌آید؛ با اثر انگشت یا الگو تأیید کنید. سایت فقط اطلاعاتی را می‌گیرد که همان لحظه تأیید کرده‌اید؛ نه رمزی، نه کد پیامکی.")

        // ---- what stays private ----
        page.addView(groupLabel("حریم خصوصی"), lp().margins(dp(30), dp(2)))
        page.addView(listRow(R.drawable.ic_shield, "اطلاعات شما",
            subtitle = "فینگت فقط اطلاعاتی را به سایت می‌دهد که خودتان در هر ورود تأیید کنید. هر ورود و هر درخواست ردشده در خانه‌ی اپ ثبت است."))
        page.addView(rowDivider())
        page.addView(listRow(R.drawable.ic_call, "تماس‌ها",
            subtitle = "صدا و تصویر تماس رمزگذاری می‌شود و ضبط نمی‌شود. فقط تاریخچه‌ی تماس (طرف تماس، زمان و مدت) برای نمایش در خانه نگه داشته می‌شود."))
        page.addView(rowDivider())
        page.addView(listRow(R.drawable.ic_fingerprint, "الگو و اثر انگشت",
            subtitle = "فقط برای تأیید ورود و ثبت‌نام در سایت‌ها پرسیده می‌شوند، روی همین گوشی می‌مانند و هیچ‌وقت به سرور یا سایتی فرستاده نمی‌شوند. باز کردن اپ و تماس گرفتن آن‌ها را نمی‌خواهد."))
        page.addView(rowDivider())
        // This is the only row here with a click handler, and its trailing external icon marks it
        // as leaving the app.
        page.addView(listRow(R.drawable.ic_globe, "وب‌سایت فینگت", trailing = icon(R.drawable.ic_external, Palette.faint, 16)) { openSite() })

        page.addView(label("© فینگت", 12f, Palette.faint, gravity = Gravity.CENTER),
            lp().margins(dp(32)))

        // Hides the scroll bar and turns off the overscroll effect at both ends.
        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(page)
        }
        // A height of 0 with weight 1 makes the ScrollView take whatever height root has left
        // after the 56dp header.
        root.addView(scroll, lp(height = 0, weight = 1f))
        setContentView(root)
    }

    /**
     * Builds the trailing value view that the version rows pass to listRow.
     */
    private fun value(text: String): TextView = label(text, 13f, Palette.muted, lineSpacing = 1.2f)

    /** A numbered how-it-works step. */
    private fun step(page: LinearLayout, n: Int, text: String) {
        // TOP gravity keeps the badge level with the first line when the step text wraps onto
        // several lines.
        val row = row(Gravity.TOP).apply {
            setPadding(dp(8), dp(10), dp(8), dp(10))
            val badge = label(Fa.digits(n), 13f, Palette.primary, W.BOLD, Gravity.CENTER, 1f).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    // maxOf keeps the ring at least one pixel wide: if dp(1) returns 0, the stroke
                    // is still 1.
                    setStroke(maxOf(1, dp(1)), Palette.withAlpha(Palette.primary, 0.3f))
                }
            }
            addView(badge, lp(this@AboutActivity.dp(24), this@AboutActivity.dp(24)))
            // A width of 0 with weight 1 gives the text all the row width left after the 24dp
            // badge and its 12dp margin, so long steps wrap instead of overflowing.
            addView(label(text, 13f, Palette.text, lineSpacing = 1.7f),
                lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).margins(start = this@AboutActivity.dp(12)))
        }
        page.addView(row, lp())
    }

    /**
     * AppLock.allowExternal runs before the browser intent is started. If no app handles
     * ACTION_VIEW, the ActivityNotFoundException is caught and endExternal is called, so the two
     * AppLock calls stay paired on that path. When an activity does start, this method never calls
     * endExternal.
     */
    private fun openSite() {
        try {
            AppLock.allowExternal()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")))
        } catch (_: ActivityNotFoundException) {
            AppLock.endExternal()
        }
    }
}
