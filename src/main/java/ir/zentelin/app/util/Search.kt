/*
 * The search rules shared by the contacts, logins, home and inbox lists. Query and text are
 * compared after folding each character on its own: Persian and Arabic-Indic digits become Latin,
 * Arabic ي/ى/ك become Persian ی/ک, the zero-width non-joiner becomes a space and letters are
 * lower-cased. Folding never changes the length, so a hit found in the folded text marks the same
 * range of the original for highlight.
 */
package ir.zentelin.app.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan

/** Query tokens, matching and highlighting. */
object Search {

    private val SPACE = Regex("\\s+")

    /** The folded words of [query]; empty for a blank query. */
    fun tokens(query: String): List<String> = fold(query).split(SPACE).filter { it.isNotEmpty() }

    /** True when every token occurs in at least one of [fields]; null fields are skipped. */
    fun matches(tokens: List<String>, vararg fields: String?): Boolean {
        val folded = fields.mapNotNull { it?.let(::fold) }
        return tokens.all { t -> folded.any { it.contains(t) } }
    }

    /** The same test over an array of fields. */
    @JvmName("matchesArray")
    fun matches(tokens: List<String>, fields: Array<String>): Boolean = matches(tokens, *fields)

    /** True when some token occurs in [text]; false when there are no tokens. */
    fun contains(tokens: List<String>, text: String): Boolean {
        val folded = fold(text)
        return tokens.any { folded.contains(it) }
    }

    /** [text] with a background of [color] behind every occurrence of every token. */
    fun highlight(text: String, tokens: List<String>, color: Int): CharSequence {
        if (tokens.isEmpty()) return text
        val folded = fold(text)
        val out = SpannableString(text)
        for (t in tokens) {
            var at = folded.indexOf(t)
            while (at >= 0) {
                out.setSpan(BackgroundColorSpan(color), at, at + t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                at = folded.indexOf(t, at + t.length)
            }
        }
        return out
    }

    /** One character for one character, so indexes stay valid in the original. */
    private fun fold(text: String): String = buildString(text.length) {
        for (ch in text) {
            append(
                when (ch) {
                    in '۰'..'۹' -> '0' + (ch - '۰')
                    in '٠'..'٩' -> '0' + (ch - '٠')
                    'ي', 'ى' -> 'ی'
                    'ك' -> 'ک'
                    '\u200c' -> ' '
                    else -> ch.lowercaseChar()
                },
            )
        }
    }
}
