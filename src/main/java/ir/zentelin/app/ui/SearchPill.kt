package ir.zentelin.app.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import ir.zentelin.app.R

/**
 * A search button that opens into a search field over its header. While open, the views in covers
 * are hidden; onToggle hears each open and close, and onQuery each change of the text.
 */
class SearchPill(context: Context, hint: String, private val onQuery: (String) -> Unit) : LinearLayout(context) {
    var covers: List<View> = emptyList()
    var onToggle: ((Boolean) -> Unit)? = null
    var isOpen = false
        private set

    private val field: EditText = context.field(hint).apply {
        minHeight = 0
        background = null
        setPadding(context.dp(4), 0, context.dp(4), 0)
        visibility = GONE
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onQuery(s?.toString().orEmpty()) }
        })
    }
    private val toggle = context.iconButton(R.drawable.ic_search, hint, Palette.muted) { if (isOpen) close() else open() }

    init {
        orientation = HORIZONTAL
        layoutDirection = LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_VERTICAL
        background = rounded(context.dpf(18f), 0)
        addView(field, lp(0, MATCH, 1f))
        addView(toggle, lp(context.dp(36), context.dp(36)))
    }

    /** Params for a FrameLayout header: at its left edge, inset by side dp and down by top dp. */
    fun params(side: Int, top: Int): FrameLayout.LayoutParams =
        frame(WRAP, context.dp(36), Gravity.LEFT or Gravity.TOP).apply {
            leftMargin = context.dp(side); rightMargin = context.dp(side); topMargin = context.dp(top)
        }

    fun open() {
        if (isOpen) return
        isOpen = true
        covers.forEach { it.visibility = INVISIBLE }
        layoutParams = layoutParams?.apply { width = MATCH }
        background = rounded(context.dpf(18f), Palette.surface2)
        field.visibility = VISIBLE
        glyph(R.drawable.ic_close)
        field.requestFocus()
        keyboard()?.showSoftInput(field, 0)
        onToggle?.invoke(true)
    }

    /** Clears the query and folds back to the button; animated only decides the fade of the covers. */
    fun close(animated: Boolean = true) {
        if (!isOpen) return
        isOpen = false
        keyboard()?.hideSoftInputFromWindow(field.windowToken, 0)
        if (field.text.isNotEmpty()) field.setText("")
        field.visibility = GONE
        background = rounded(context.dpf(18f), 0)
        layoutParams = layoutParams?.apply { width = WRAP }
        glyph(R.drawable.ic_search)
        covers.forEach {
            it.visibility = VISIBLE
            if (animated) { it.alpha = 0f; it.animate().alpha(1f).setDuration(180).start() }
        }
        onToggle?.invoke(false)
    }

    private fun glyph(res: Int) = (toggle.getChildAt(0) as ImageView).setImageDrawable(context.tinted(res, Palette.muted))

    private fun keyboard() = context.getSystemService(InputMethodManager::class.java)
}
