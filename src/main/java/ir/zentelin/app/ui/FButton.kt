/*
 * Builds a button as a frame holding a centred label and a small spinner; the kind picks the
 * background fill and the content color shared by label and spinner. setLoading swaps the label
 * for the spinner and refuses clicks meanwhile, and setEnabled dims the whole view.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Primary / soft / ghost / danger buttons with a compact loading state. */
class FButton(context: Context, private val kind: Kind) : FrameLayout(context) {
    enum class Kind { PRIMARY, SOFT, GHOST, DANGER }

    /**
     * colorFor() can run during construction because kind is a constructor property.
     */
    val text: TextView = context.label("", 15f, colorFor(), W.BOLD, Gravity.CENTER, 1.2f)
    private val spinner = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
        indeterminateTintList = ColorStateList.valueOf(colorFor())
        visibility = GONE
    }

    private var busy = false

    var loading: Boolean
        @JvmName("loadingNow") get() = busy
        @JvmName("loadingTo") set(value) = setLoading(value)

    init {
        val r = context.dpf(16f)
        val base = when (kind) {
            Kind.PRIMARY -> Palette.primary
            Kind.SOFT -> Palette.surface2
            Kind.DANGER -> Palette.dangerSoft
            Kind.GHOST -> 0
        }
        // GHOST maps to 0, so it gets no rounded fill of its own.
        background = context.pressable(if (base != 0) rounded(r, base) else null, r)
        minimumHeight = context.dp(if (kind == Kind.GHOST) 44 else 52)
        setPadding(context.dp(18), 0, context.dp(18), 0)
        isClickable = true
        isFocusable = true
        addView(text, frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(spinner, frame(context.dp(22), context.dp(22), Gravity.CENTER))
    }

    private fun colorFor(): Int = when (kind) {
        Kind.PRIMARY -> Palette.onPrimary
        Kind.SOFT -> Palette.text
        Kind.DANGER -> Palette.danger
        Kind.GHOST -> Palette.muted
    }

    fun setLabel(value: CharSequence) {
        text.text = value
        contentDescription = value
    }

    fun setLoading(value: Boolean) {
        busy = value
        // INVISIBLE rather than GONE keeps the label's space, so the button keeps its width while
        // the spinner shows.
        text.visibility = if (value) INVISIBLE else VISIBLE
        spinner.visibility = if (value) VISIBLE else GONE
        // Clicks are refused while loading; setLoading(false) sets clickable back to true.
        isClickable = !value
    }

    fun getLoading(): Boolean = busy

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.45f
    }
}
