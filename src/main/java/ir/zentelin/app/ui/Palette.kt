/*
 * Holds the app's theme colors as read-only globals that stay 0 until init() fills them, choosing
 * the dark or light set from isNight(). Views read these fields when they build or draw, so a
 * theme change takes a new init(), which applyTo() runs before painting a window's background and
 * system bars. siteTint() and withAlpha() derive colors on demand, and siteTint reads the night
 * flag left by the last init().
 */
package ir.zentelin.app.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View

import ir.zentelin.app.data.Prefs

/**
 * Runtime color palette for the light and dark themes, resolved by [init]
 * from the user's theme preference.
 */
object Palette {
    /**
     * Set only by init(); siteTint and applySystemBars branch on it.
     */
    var night = false
        private set

    /** App background. */
    var bg = 0
        private set
    /** Card surface. */
    var surface = 0
        private set
    /** Raised / input surface. */
    var surface2 = 0
        private set
    /** Hairline border. */
    var line = 0
        private set
    var lineStrong = 0
        private set
    var text = 0
        private set
    var muted = 0
        private set
    var faint = 0
        private set
    var primary = 0
        private set
    var onPrimary = 0
        private set
    var soft = 0
        private set
    var deep = 0
        private set
    var success = 0
        private set
    var successSoft = 0
        private set
    var danger = 0
        private set
    var dangerSoft = 0
        private set
    var warning = 0
        private set
    var accent = 0
        private set
    var ripple = 0
        private set
    var scrim = 0
        private set

    /**
     * Dark when the user chose Dark, or when the theme follows the system
     * and the system is in night mode.
     */
    fun isNight(context: Context): Boolean = when (Prefs.theme(context)) {
        Prefs.Theme.DARK -> true
        Prefs.Theme.LIGHT -> false
        // Masks uiMode down to its night bits before comparing, since uiMode also carries the UI
        // type.
        Prefs.Theme.SYSTEM ->
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    fun init(context: Context) {
        night = isNight(context)
        if (night) {
            bg = c("#0C0E14")
            surface = c("#14171F")
            surface2 = c("#1C2029")
            line = c("#232733")
            lineStrong = c("#2F3442")
            text = c("#ECEEF4")
            muted = c("#959AAB")
            faint = c("#646979")
            primary = c("#5B7BFF")
            onPrimary = Color.WHITE
            soft = c("#1A2142")
            deep = c("#182059")
            success = c("#3CC48E")
            successSoft = c("#10261D")
            danger = c("#EF6A63")
            dangerSoft = c("#2B1716")
            warning = c("#E3A44B")
            accent = c("#B49AF2")
            ripple = c("#1FFFFFFF")
            scrim = c("#99000000")
        } else {
            bg = c("#F7F7F5")
            surface = Color.WHITE
            surface2 = c("#F0F0EC")
            line = c("#E8E7E2")
            lineStrong = c("#D9D8D2")
            text = c("#13162B")
            muted = c("#6E7184")
            faint = c("#A4A6B2")
            primary = c("#2A4BDB")
            onPrimary = Color.WHITE
            soft = c("#ECEFFD")
            deep = c("#141B4D")
            success = c("#178A5C")
            successSoft = c("#E6F4EE")
            danger = c("#D6423D")
            dangerSoft = c("#FCEDEC")
            warning = c("#C2760C")
            accent = c("#7445C7")
            ripple = c("#14000000")
            scrim = c("#66101322")
        }
    }

    private fun c(hex: String) = Color.parseColor(hex)

    /** A color with an explicit alpha (0..1), preserving the RGB channels. */
    fun withAlpha(color: Int, alpha: Float): Int =
        (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24 or (color and 0x00FFFFFF)

    /**
     * Per-site accent pair: every key maps to a stable tone pair,
     * with light and dark variants.
     */
    fun siteTint(key: String): Pair<Int, Int> {
        // Both lists hold six pairs, so the index below fits either theme; which list is used
        // depends on the night flag from the last init().
        val pairs = if (night) listOf(
            "#1A2142" to "#8CA2FF", "#10261D" to "#4FD19E",
            "#2A2013" to "#E8A95A", "#241A33" to "#B992F0",
            "#2D161D" to "#F07C98", "#10252B" to "#5CC6DE",
        ) else listOf(
            "#E9EEFF" to "#2A4BDB", "#E7F5EF" to "#178A5C",
            "#FDF0E3" to "#B5650A", "#F3EBFB" to "#7A3FC1",
            "#FCEBEF" to "#C2345B", "#E6F4F7" to "#11809A",
        )
        // String.hashCode is fixed for a given string, so a key always lands on the same pair;
        // floorMod keeps a negative hash in range, e.g. hash -7 with six pairs gives index 5.
        val idx = Math.floorMod(key.hashCode(), pairs.size)
        val (bg, fg) = pairs[idx]
        return c(bg) to c(fg)
    }

    /** Status / navigation bar icon + background contrast. */
    fun applySystemBars(activity: Activity, top: Int = bg, bottom: Int = bg) {
        val w = activity.window
        // The defaults for top and bottom read bg at call time, so they follow the last init().
        w.statusBarColor = top
        w.navigationBarColor = bottom
        @Suppress("DEPRECATION") run {
            var f = w.decorView.systemUiVisibility
            // The light-status-bar flag asks for dark icons, so it is cleared at night and set by
            // day, keeping the other flag bits as they are.
            f = if (night) f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The navigation-bar counterpart exists only from API 26, so older devices keep their
            // default navigation icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                f = if (night) f and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    else f or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            w.decorView.systemUiVisibility = f
        }
    }

    /** Re-resolve colors and theme an Activity's chrome to match. */
    fun applyTo(activity: Activity) {
        // init must come first, or the background and bars would use colors from the previous
        // init.
        init(activity)
        activity.window.decorView.setBackgroundColor(bg)
        applySystemBars(activity)
    }
}
