/*
 * Loads the four bundled typefaces on the first call and keeps them in a map keyed by weight for
 * later calls, reading from the application context's assets. A font file that fails to load is
 * replaced by the default typeface.
 */
package ir.zentelin.app.ui

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface

object Fonts {
    private var cache: Map<W, Typeface>? = null

    fun get(context: Context, weight: W): Typeface {
        val map = cache ?: buildMap {
            val am = context.applicationContext.assets
            put(W.REGULAR, load(am, "regular"))
            put(W.MEDIUM, load(am, "medium"))
            put(W.BOLD, load(am, "bold"))
            put(W.BLACK, load(am, "black"))
        }.also { cache = it }
        // getValue throws for a weight that is not among the four loaded.
        return map.getValue(weight)
    }

    private fun load(am: AssetManager, style: String): Typeface = try {
        Typeface.createFromAsset(am, "fonts/vazirmatn_$style.ttf")
    } catch (e: Exception) {
        Typeface.DEFAULT
    }
}
