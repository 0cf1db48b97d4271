/*
 * Checks Search's tokenising, matching and highlighting. Arabic letter forms and Persian digits
 * are folded, so a query and the text meet whichever form either uses.
 */
package ir.zentelin.app.util

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchTest {
    /** Arabic ي/ك and Persian digits in the query find Persian letters and Latin digits, and back. */
    @Test fun persianQuery() {
        val tokens = Search.tokens("  علي  ۰۹۱۲ ")
        assertEquals(listOf("علی", "0912"), tokens)
        // Each token must be found somewhere across the fields, and the null field is allowed. The
        // name alone lacks the digits, so the next check fails.
        assertTrue(Search.matches(tokens, null, "علی کریمی", "09121234567"))
        assertFalse(Search.matches(tokens, "علی کریمی"))
        assertFalse(Search.contains(emptyList(), "علی"))

        val text = Search.highlight("تماس با كريمي", Search.tokens("کریمی"), 1) as Spanned
        val span = text.getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        // The span covers offsets 8 to 13: four letters, a space, two letters and a space make 8,
        // then the five-letter name. The text uses the Arabic letter forms, yet the span still
        // lands on the name.
        assertEquals(8 to 13, text.getSpanStart(span) to text.getSpanEnd(span))
    }
}
