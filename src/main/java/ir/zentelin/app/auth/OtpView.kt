/*
 * Draws a segmented one-time-code entry on top of a single transparent EditText that stretches
 * over a row of rounded digit boxes. Each edit goes through the text watcher: it strips the text
 * down to Latin digits, clears the error state and calls render(). It then calls onChange and,
 * once the code is full length, onComplete. render() rebuilds every box's digit and border from
 * the field's current text, focus and error flag, so the boxes never keep state of their own.
 */
package ir.zentelin.app.auth

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.util.Fa

/**
 * OTP input composed of [length] rounded boxes. A single invisible EditText captures digits (with
 * one-time-code autofill support); the boxes are a visual mirror. This keeps deletion and
 * autofill working naturally while presenting the familiar segmented look.
 */
class OtpView(context: Context, private val length: Int) : FrameLayout(context) {

    /**
     * The real input target, which owns the text that code and render() read.
     */
    val input: EditText
    /**
     * Holds one box per position, in on-screen order, so box i shows character i of the code.
     */
    private val boxes = mutableListOf<TextView>()
    /**
     * Turns every border red until the next accepted edit clears it.
     */
    private var error = false

    var onComplete: ((String) -> Unit)? = null
    var onChange: (() -> Unit)? = null

    init {
        layoutDirection = View.LAYOUT_DIRECTION_LTR // digits boxes render left-to-right; values are still sent as Latin

        input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Caps the field at length characters, so render() never sees more text than there are
            // boxes.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
            isCursorVisible = false
            // Hides the field's own glyphs so only the boxes show the digits.
            setTextColor(Color.TRANSPARENT)
            setBackgroundColor(Color.TRANSPARENT)
            isLongClickable = false
            // The autofill hint and importance calls need API 26, so older devices get plain
            // numeric input.
            if (Build.VERSION.SDK_INT >= 26) {
                setAutofillHints("smsOTPCode")
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            }
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        for (i in 0 until length) {
            val box = context.label("", 22f, Palette.text, W.BOLD, Gravity.CENTER, 1f)
            boxes.add(box)
            // Every box except the first gets a 10dp margin, which puts the gap between
            // neighbouring boxes.
            row.addView(box, lp(context.dp(56), context.dp(62)).margins(0, 0, if (i == 0) 0 else context.dp(10), 0))
        }
        addView(row, frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The field is added after the row, so it draws above the boxes and takes every touch
        // across the whole frame.
        addView(input, frame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digits = Fa.latinDigitsOnly(s?.toString() ?: "")
                // setText re-enters this watcher with the cleaned text, which then passes this
                // check. Returning here keeps callbacks from firing for the raw text.
                if (digits != s?.toString()) {
                    input.setText(digits); input.setSelection(digits.length); return
                }
                error = false
                render()
                onChange?.invoke()
                // Fires each time the text reaches full length, so deleting a digit and typing it
                // again fires it again.
                if (digits.length == length) onComplete?.invoke(digits)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Focus changes only move the active highlight, so the boxes are redrawn on both gain and
        // loss.
        input.setOnFocusChangeListener { _, _ -> render() }
        render()
    }

    val code: String get() = Fa.latinDigitsOnly(input.text)

    /**
     * Goes through the text watcher, which clears the error, re-renders and calls onChange.
     */
    fun clear() { input.setText("") }

    fun setError(value: Boolean) { error = value; render() }

    fun focus() {
        input.requestFocus()
        // Posted so the keyboard request runs on a later pass of the view's message queue, after
        // the focus request.
        input.post {
            val imm = context.getSystemService(InputMethodManager::class.java)
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun render() {
        val text = code
        val r = context.dpf(16f)
        boxes.forEachIndexed { i, box ->
            val ch = text.getOrNull(i)
            box.text = if (ch != null) Fa.digits(ch.toString()) else ""
            // Highlights the next empty box, or the last box once all are full. With length 5,
            // "12" makes box 2 active, and "12345" makes box 4 active.
            val active = input.hasFocus() && (i == text.length || (text.length == length && i == length - 1))
            // Error wins over the active highlight, which wins over filled boxes, which win over
            // empty ones.
            val (w, col) = when {
                error -> context.dp(1.5f) to Palette.danger
                active -> context.dp(1.5f) to Palette.primary
                i < text.length -> context.dp(1) to Palette.lineStrong
                else -> context.dp(1) to Palette.line
            }
            box.background = rounded(r, Palette.surface, w, col)
        }
    }
}
