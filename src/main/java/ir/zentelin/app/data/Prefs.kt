/*
 * Reads and writes the user's theme choice in the app's private shared preferences. Writing a
 * choice also emits a "settings" event.
 */
package ir.zentelin.app.data

import android.content.Context
import android.content.SharedPreferences

/** Device-local preferences. */
object Prefs {

    /**
     * Which colours the app wears.
     *
     * Stored by name rather than ordinal.
     */
    enum class Theme(val title: String) {
        SYSTEM("مثل گوشی"), LIGHT("روشن"), DARK("تیره")
    }

    private const val PREFS = "zentelin_prefs"
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The chosen theme. Unknown or missing values mean "follow the phone". */
    fun theme(context: Context): Theme =
        runCatching { Theme.valueOf(prefs(context).getString("theme", null)!!) }
            .getOrDefault(Theme.SYSTEM)

    /**
     * apply saves the value in the background. The "settings" event is emitted after the in-memory
     * value has changed, so a theme read that follows sees the new choice.
     */
    fun setTheme(context: Context, theme: Theme) {
        prefs(context).edit().putString("theme", theme.name).apply()
        Events.emit("settings")
    }
}
