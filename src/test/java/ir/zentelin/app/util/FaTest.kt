/*
 * Checks Fa's digit conversions in both directions and its phone layout. An 11-digit 09 number is
 * grouped as 4, 3 and 4 digits, while a + number is left ungrouped; latinDigitsOnly also drops
 * spaces and dashes.
 */
package ir.zentelin.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

class FaTest {
    @Test fun digitsBothWays() {
        assertEquals("۱۴۰۵", Fa.digits(1405))
        assertEquals("۲:۰۵", Fa.digits("2:05"))
        assertEquals("09123456", Fa.latinDigitsOnly("۰۹۱۲ ٣٤-56"))
        assertEquals("۰۹۱۲ ۳۴۵ ۶۷۸۹", Fa.phone("09123456789"))
        assertEquals("+۹۸۲۱۱۲", Fa.phone("+982112"))
    }
}
