/*
 * Builds Android views in code with preset fonts, palette colours, rounded backgrounds and a
 * right-to-left layout direction, so screens can be assembled from function calls. The dp helpers
 * turn density-independent sizes into pixels, and most builders convert their size arguments
 * through them. Larger pieces such as card, siteBadge, ringIcon and iconButton are made from the
 * smaller label, icon, rounded and column builders. scrollWithHint wraps a given ScrollView and
 * keeps a bottom fade overlay in step with it through listeners on that view's tree observer.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.R

// ─────────────────────────────────────────────────────────────────────────────
//  Tiny View-construction DSL + reusable atoms for a right-to-left UI.
//  Everything here returns plain Android Views.
// ─────────────────────────────────────────────────────────────────────────────

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Adding 0.5 before truncating rounds half up for non-negative input, e.g. 10 dp at density 2.75
 * gives 27.5 + 0.5 = 28.0, which becomes 28 px.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
fun Context.dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
/**
 * Unrounded variant, used for corner radii where fractional pixels are acceptable.
 */
fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density
/**
 * Uses the density of the view's own Context.
 */
fun View.dp(v: Int): Int = context.dp(v)

/**
 * Pass width = 0 together with a weight to share the leftover space of a horizontal LinearLayout.
 */
fun lp(width: Int = MATCH, height: Int = WRAP, weight: Float = 0f): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(width, height, weight)

/**
 * Mutates and returns the same params so it chains after lp(); values are raw pixels, and any side
 * left out is reset to 0, which overwrites earlier margins.
 */
fun LinearLayout.LayoutParams.margins(
    top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0
): LinearLayout.LayoutParams {
    // marginStart and marginEnd follow layout direction, so under RTL the start margin sits on the
    // right edge.
    topMargin = top; bottomMargin = bottom; marginStart = start; marginEnd = end
    return this
}


fun frame(w: Int = MATCH, h: Int = WRAP, gravity: Int = 0) =
    FrameLayout.LayoutParams(w, h, gravity)

/** Rounded-rect drawable. */
fun rounded(radius: Float, fill: Int, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        cornerRadius = radius
        setColor(fill)
        // A stroke of 0 or less draws no border, and strokeColor is then ignored.
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

fun oval(fill: Int): GradientDrawable = GradientDrawable().apply {
    // Renders as a circle only when the view it backs is square.
    shape = GradientDrawable.OVAL
    setColor(fill)
}

/** Ripple overlay over the given background, masked to a rounded rect. */
fun Context.pressable(background: Drawable?, radius: Float): Drawable =
    RippleDrawable(ColorStateList.valueOf(Palette.ripple), background,
        rounded(radius, 0xFF000000.toInt()))

/**
 * mutate() gives this drawable its own state, so tinting it leaves other drawables loaded from the
 * same resource untouched; the !! throws if getDrawable returns null.
 */
fun Context.tinted(res: Int, color: Int): Drawable =
    getDrawable(res)!!.mutate().apply { setTint(color) }

// ── Text ────────────────────────────────────────────────────────────────────

fun Context.label(
    text: CharSequence = "",
    size: Float = 14f,
    color: Int = Palette.text,
    weight: W = W.REGULAR,
    gravity: Int = Gravity.START,
    lineSpacing: Float = 1.45f,
): TextView = TextView(this).apply {
    this.text = text
    typeface = Fonts.get(context, weight)
    // Size is in sp, so it follows the user's font scale.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    setTextColor(color)
    setLineSpacing(0f, lineSpacing)
    this.gravity = gravity
    // Drops the font's extra top and bottom padding, so the text box hugs the glyphs.
    includeFontPadding = false
    // Resolve as RTL whenever the text contains any strong RTL character.
    textDirection = View.TEXT_DIRECTION_ANY_RTL
}

/**
 * Read-only proper nouns (merchant / site names): force RTL text direction
 * and align to the view's start.
 */
fun <T : TextView> T.asName(): T {
    // Forces RTL even for all-Latin text, unlike label's ANY_RTL; the generic return keeps the
    // concrete type for chaining.
    textDirection = View.TEXT_DIRECTION_RTL
    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    return this
}

fun Context.icon(res: Int, color: Int = Palette.text, size: Int = 22): ImageView =
    ImageView(this).apply {
        setImageDrawable(tinted(res, color))
        scaleType = ImageView.ScaleType.FIT_CENTER
        // Size is in dp; callers that add the icon with their own params, as iconButton and
        // ringIcon do, replace these.
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

// ── Layout building blocks ──────────────────────────────────────────────────

fun Context.column(gravity: Int = 0): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Lays children out from the right regardless of device locale; row does the same.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        this.gravity = gravity
    }

fun Context.row(gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        this.gravity = gravity
    }

/**
 * Width and height are raw pixels, not converted; with both left at 0 and a weight set, it absorbs
 * the leftover space of its parent.
 */
fun Context.space(height: Int = 0, width: Int = 0, weight: Float = 0f): View =
    View(this).apply { layoutParams = LinearLayout.LayoutParams(width, height, weight) }

fun Context.card(padding: Int = 16): LinearLayout = column().apply {
    // Padding is given in dp, and the card gets a 20 dp corner radius and a 1 dp border.
    background = rounded(dpf(20f), Palette.surface, dp(1), Palette.line)
    setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
}

fun Context.hairline(): View = View(this).apply {
    setBackgroundColor(Palette.line)
    // 0.75 dp rounds to 2 px at density 3, and coerceAtLeast keeps at least one pixel on
    // low-density screens where rounding could reach 0.
    layoutParams = LinearLayout.LayoutParams(MATCH, dp(0.75f).coerceAtLeast(1))
}

fun Context.sectionLabel(text: String): TextView = label(text, 12f, Palette.muted, W.BOLD).apply {
    setPadding(dp(4), 0, dp(4), 0)
}

// ── Buttons ─────────────────────────────────────────────────────────────────

fun Context.button(
    text: String,
    kind: FButton.Kind = FButton.Kind.PRIMARY,
    onClick: (() -> Unit)? = null
): FButton = FButton(this, kind).apply {
    setLabel(text)
    // The listener is attached only for a non-null onClick, and the loading flag is checked on
    // each tap, so taps while it is true do nothing.
    if (onClick != null) setOnClickListener { if (!loading) onClick() }
}

fun Context.iconButton(res: Int, description: String, color: Int = Palette.text, onClick: () -> Unit): FrameLayout =
    FrameLayout(this).apply {
        contentDescription = description
        // With a null background only the ripple shows, and a 22 dp mask radius on a 44 dp box
        // makes it circular.
        background = pressable(null, dpf(22f))
        isClickable = true
        isFocusable = true
        addView(icon(res, color, 22), frame(dp(22), dp(22), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        setOnClickListener { onClick() }
    }

// ── Inputs ──────────────────────────────────────────────────────────────────

fun Context.field(hint: String = "", ltr: Boolean = false, big: Boolean = false): EditText =
    EditText(this).apply {
        this.hint = hint
        typeface = Fonts.get(context, if (big) W.BOLD else W.MEDIUM)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (big) 19f else 15f)
        setTextColor(Palette.text)
        setHintTextColor(Palette.faint)
        includeFontPadding = false
        isSingleLine = true
        minHeight = dp(56)
        setPadding(dp(16), 0, dp(16), 0)
        // Distinct idle vs focused state via stateful drawable.
        val r = dpf(16f)
        // A StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty catch-all; reversed, the focused look would never appear.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                rounded(r, Palette.surface, dp(1.5f), Palette.primary))
            addState(intArrayOf(), rounded(r, Palette.surface, dp(1), Palette.lineStrong))
        }
        // Visible cursor so an empty field clearly takes keyboard input.
        if (Build.VERSION.SDK_INT >= 29) {
            val cursor = rounded(0f, Palette.primary).apply {
                // Gives the cursor an intrinsic size of 2 by 22 dp.
                setSize(dp(2), dp(22))
            }
            textCursorDrawable = cursor
        }
        // LTR fields are centred and keep the existing input type; big ones get 0.06 em letter
        // spacing.
        if (ltr) {
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            if (big) letterSpacing = 0.06f
        } else {
            textDirection = View.TEXT_DIRECTION_ANY_RTL
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
    }

// ── Icon ring (dashboard tile) ──────────────────────────────────────────────

fun Context.ringIcon(res: Int, color: Int, size: Int = 36, iconSize: Int = 18): FrameLayout =
    FrameLayout(this).apply {
        // A transparent disc with a faint ring in the glyph colour, plus the tinted glyph.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // A fill colour of 0 is fully transparent, so only the ring shows.
            setColor(0)
            // The ring is 1 dp wide and never thinner than a pixel, and its alpha is 0.38 when
            // Palette.night is true and 0.26 otherwise.
            setStroke(
                dp(1).coerceAtLeast(1),
                Palette.withAlpha(color, if (Palette.night) 0.38f else 0.26f)
            )
        }
        addView(icon(res, color, iconSize), frame(dp(iconSize), dp(iconSize), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

/** Initial-letter avatar for a site or merchant. */
fun Context.siteBadge(name: String, domain: String, size: Int = 44): TextView {
    // The colours come from the domain, not the name.
    val (fill, ink) = Palette.siteTint(domain)
    // Uses the first character of the trimmed name, so a blank name leaves only the coloured
    // square; size 44 gives 17.6 sp text and a 14.08 dp corner radius.
    return label(name.trim().take(1), size * 0.4f, ink, W.BLACK, Gravity.CENTER, 1f).apply {
        background = rounded(dpf(size * 0.32f), fill)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }
}

// ── Scroll hint (bottom fade + chevron when content overflows) ──────────────

fun Context.scrollWithHint(scroll: ScrollView): FrameLayout {
    return FrameLayout(this).apply {
        // The scroll view is added first, so the fade draws on top of it.
        addView(scroll, frame())
        val fade = FrameLayout(context).apply {
            visibility = View.GONE
            // The gradient runs from the background colour with its alpha cleared to the opaque
            // background colour, so content fades out toward the bottom.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Palette.bg and 0x00FFFFFF, Palette.bg)
            )
            addView(icon(R.drawable.ic_chevron, Palette.muted, 20).apply { rotation = -90f },
                frame(dp(20), dp(20), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    .apply { bottomMargin = dp(6) })
        }
        // The fade has no click listener, so it does not consume touches meant for the scroll
        // view.
        addView(fade, frame(MATCH, dp(56), Gravity.BOTTOM))
        val update = {
            fade.visibility = if (scroll.canScrollVertically(1)) View.VISIBLE else View.GONE
        }
        // The scroll listener follows the user's scrolling, and the layout listener catches
        // content or size changes.
        scroll.viewTreeObserver.addOnScrollChangedListener(update)
        scroll.viewTreeObserver.addOnGlobalLayoutListener(update)
    }
}

