/*
 * Builds circular site icons: an outlined oval frame with the brand mark centred and, when an icon
 * URL is given and Images has not marked it failed, a rounded logo layered on top. A cached bitmap
 * is shown at once; otherwise the mark is hidden while Images.load runs, and its callback either
 * fades the logo in or brings the mark back. siteIconWithStatus places that icon in a slightly
 * larger frame and overlays a green or red status badge at its bottom-left corner.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import ir.zentelin.app.R
import ir.zentelin.app.data.Images

/**
 * آیکن سایت — ساختار: [علامت برند] + [لوگوی سایت] روی دایره.
 *
 * - بدون عکس: علامت برند در دایره (ثابت).
 * - لوگوی سایت با fitCenter (بدون کراپ) داخل دایره؛ اگر بارگذاری لوگو
 *   شکست بخورد، علامت برند دوباره نشان داده می‌شود.
 */
fun Context.siteIcon(iconUrl: String?, size: Int = 48): FrameLayout {
    val layout = FrameLayout(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Palette.bg)
            // Math.max keeps the border at least one pixel wide even if dp(0.75f) comes out as
            // zero on a low-density screen.
            setStroke(
                Math.max(
                    1,
                    dp(0.75f),
                ),
                Palette.line,
            )
        }
        // These params assume a LinearLayout parent; siteIconWithStatus overrides them by passing
        // its own frame params to addView.
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    // علامت برند — زیر لوگو؛ در حین بارگذاری لوگو پنهان می‌ماند.
    val mark = ImageView(this).apply {
        setImageResource(R.drawable.brand_mark)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    // The mark takes 46% of the icon, e.g. size 48 gives (48 * 0.46).toInt() = 22, then dp(22).
    layout.addView(
        mark,
        frame(
            dp((size * 0.46f).toInt()), dp((size * 0.46f).toInt()),
            Gravity.CENTER,
        ),
    )

    // لوگوی سایت — fitCenter، بدون کراپ، وسط دایره.
    if (iconUrl != null && !Images.failed(iconUrl)) {
        // The logo area is 58% of the icon, e.g. 48 gives dp(27); this pixel size is also passed
        // to Images.load.
        val inner = dp((size * 0.58f).toInt())
        // لوگو با گوشه‌های گرد ملایم (نه دایرهٔ کامل؛ دایره از محفظهٔ بیرونی
        // می‌آید) — fitCenter بدون کراپ و بدون اسکیل دستی.
        val cornerRadius = dpf(size * 0.15f)
        val logo = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The outline reads the view's current width and height, so the rounded
                    // corners follow whatever size the logo ends up with after layout.
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                }
            }
            // Without clipToOutline the outline would only shape the shadow; this makes it
            // actually clip the bitmap's corners.
            clipToOutline = true
        }
        layout.addView(logo, frame(inner, inner, Gravity.CENTER))

        // اگر لوگو در کش است مستقیم بگذار (بدون فید)؛
        // وگرنه پس از بارگذاری با فید نمایش بده.
        val cached = Images.cached(iconUrl)
        // A cached bitmap is set immediately with no fade, and the mark is removed from layout.
        if (cached != null) {
            logo.setImageBitmap(cached)
            mark.visibility = View.GONE
        } else {
            // The mark is hidden during loading so it does not show behind an empty logo; the
            // callback decides whether it returns.
            mark.visibility = View.INVISIBLE
            Images.load(this, iconUrl, inner) { bmp ->
                if (bmp != null) {
                    logo.setImageBitmap(bmp)
                    mark.visibility = View.GONE
                    // Alpha is reset to 0 first so the 200 ms fade always starts from fully
                    // transparent.
                    logo.alpha = 0f
                    logo.animate().alpha(1f).setDuration(200).start()
                } else {
                    // A null bitmap means the load failed; the logo stays empty and the mark is
                    // shown again.
                    mark.visibility = View.VISIBLE
                }
            }
        }
    }
    return layout
}

/**
 * آیکن سایت همراه با نشان وضعیت:
 * تیک سبز «ورود تأیید شد» یا ضربدر قرمز «درخواست رد شد» در گوشهٔ پایین محفظه.
 */
fun Context.siteIconWithStatus(
    iconUrl: String?,
    approved: Boolean,
    size: Int = 48,
    onSurface: Int = Palette.surface,
): FrameLayout {
    // Badge size is 40% of the icon size in dp units, e.g. 48 gives 19.
    val badge = (size * 0.40f).toInt()
    val margin = dp(2)
    val box = FrameLayout(this)
    // The icon is pinned to the top-right, leaving the extra 4dp strip on the left and bottom for
    // the badge to overhang.
    box.addView(siteIcon(iconUrl, size), frame(dp(size), dp(size), Gravity.TOP or Gravity.RIGHT))
    box.addView(
        FrameLayout(this).apply {
            background = oval(if (approved) Palette.success else Palette.danger)
            // حلقهٔ هم‌رنگ سطح زیرین — نشان را از لوگو جدا می‌کند.
            foreground = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(dp(2), onSurface)
            }
            // توضیح وضعیت برای صفحه‌خوان.
            contentDescription =
                if (approved) "ورود تأیید شد" else "درخواست رد شد"
            // The glyph is half the badge, e.g. badge 19 gives (19 * 0.5f).toInt() = 9, used for
            // both the icon call and dp(9) frame.
            addView(
                icon(
                    if (approved) R.drawable.ic_check else R.drawable.ic_close,
                    Color.WHITE,
                    (badge * 0.5f).toInt(),
                ),
                frame(dp((badge * 0.5f).toInt()), dp((badge * 0.5f).toInt()), Gravity.CENTER),
            )
        },
        frame(dp(badge) + margin * 2, dp(badge) + margin * 2, Gravity.BOTTOM or Gravity.LEFT),
    )
    // The box is 4dp larger than the icon in each direction so the badge can sit partly outside
    // the icon's circle.
    box.layoutParams = LinearLayout.LayoutParams(dp(size) + dp(4), dp(size) + dp(4))
    return box
}
