/*
 * Checks Jalali's conversion between epoch milliseconds and Tehran calendar dates in both
 * directions. It covers the New Year boundary and the leap day that ends a year. Jalali.millis
 * returns null for a date the year does not have.
 */
package ir.zentelin.app.util

import ir.zentelin.app.util.Jalali.JDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant

class JalaliTest {
    /**
     * Turns an ISO instant into epoch milliseconds so both sides compare as numbers.
     */
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()

    /** Midnight of 1 Farvardin 1405 in Tehran is 21 March 2026 00:00 +03:30; a minute earlier is still 1404. */
    @Test fun nowruz1405BothWays() {
        assertEquals(at("2026-03-20T20:30:00Z"), Jalali.millis(1405, 1, 1, 0, 0))
        assertEquals(JDate(1405, 1, 1, 0, 0), Jalali.local(at("2026-03-20T20:30:00Z")))
        assertEquals(JDate(1404, 12, 29, 23, 59), Jalali.local(at("2026-03-20T20:29:00Z")))
        // 02:14 UTC plus the 3:30 offset gives 05:44 local time.
        assertEquals(JDate(1404, 10, 3, 5, 44), Jalali.local(at("2025-12-24T02:14:00Z")))
    }

    /** 1403 is a leap year: 30 Esfand 1403 is 20 March 2025; 1404 has no 30 Esfand. */
    @Test fun leapEsfand() {
        assertEquals(30, Jalali.monthLength(1403, 12))
        assertEquals(29, Jalali.monthLength(1404, 12))
        // Noon in Tehran is 08:30 UTC, so both leap-year checks pin the date without a midnight
        // edge.
        assertEquals(at("2025-03-20T08:30:00Z"), Jalali.millis(1403, 12, 30, 12, 0))
        assertEquals(JDate(1404, 1, 1, 12, 0), Jalali.local(at("2025-03-21T08:30:00Z")))
        assertNull(Jalali.millis(1404, 12, 30, 12, 0))
    }
}
