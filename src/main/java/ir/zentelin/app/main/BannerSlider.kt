/*
 * The home tab's banners: one slide at a time, its image loaded through Images and its title
 * under it; a tap opens the slide's link, and a swipe moves to the next or previous slide. It
 * stays hidden while there are no banners.
 */
package ir.zentelin.app.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import ir.zentelin.app.data.Banner
import ir.zentelin.app.data.Images
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import kotlin.math.abs

class BannerSlider(context: Context) : LinearLayout(context) {

    private var banners: List<Banner> = emptyList()
    private var index = 0
    private var downX = 0f
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = context.label("", 13f, Palette.text, W.MEDIUM, Gravity.CENTER)

    init {
        orientation = VERTICAL
        visibility = GONE
        addView(image, lp(height = context.dp(120)))
        addView(title, lp())
        setOnClickListener {
            banners.getOrNull(index)?.link?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }

    fun set(list: List<Banner>) {
        banners = list
        index = 0
        visibility = if (list.isEmpty()) GONE else VISIBLE
        show()
    }

    private fun show() {
        val banner = banners.getOrNull(index) ?: return
        title.text = banner.title
        image.setImageBitmap(Images.cached(banner.image))
        Images.load(context, banner.image, context.dp(360)) { bitmap ->
            if (banners.getOrNull(index) === banner) image.setImageBitmap(bitmap)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) downX = e.x
        if (e.action == MotionEvent.ACTION_UP && abs(e.x - downX) > context.dp(48) && banners.size > 1) {
            index = (index + if (e.x < downX) 1 else banners.size - 1) % banners.size
            show()
            return true
        }
        return false
    }
}
