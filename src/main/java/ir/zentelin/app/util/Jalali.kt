/*
 * Converts between the Jalali (Solar Hijri) calendar and real time in the Tehran zone. Leap years
 * follow the arithmetic 33-year cycle, corrected at the break years of BREAKS; a Jalali year is
 * placed by finding the March day of the Gregorian year on which its 1 Farvardin falls. Gregorian
 * dates are counted as epoch days through java.time.
 */
package ir.zentelin.app.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.TimeZone

/** Jalali calendar arithmetic for the Tehran zone. */
object Jalali {

    /** The zone every Jalali date and time is read in. */
    val TEHRAN: TimeZone = TimeZone.getTimeZone("Asia/Tehran")

    /**
     * A Jalali date; month 1 is Farvardin. Hour and minute are filled in only by [local], so a date
     * built from three numbers compares equal to another day's date of the same three numbers.
     */
    data class JDate(val year: Int, val month: Int, val day: Int, val hour: Int = 0, val minute: Int = 0)

    /** The Jalali date and clock time of [millis] in Tehran. */
    fun local(millis: Long): JDate {
        val t = Instant.ofEpochMilli(millis).atZone(TEHRAN.toZoneId())
        val d = fromEpochDay(t.toLocalDate().toEpochDay())
        return d.copy(hour = t.hour, minute = t.minute)
    }

    /**
     * The instant of the given Jalali date and time in Tehran, or null when the date or time does
     * not exist (month 13, 30 Esfand of a common year, hour 24 …).
     */
    fun millis(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long? {
        if (year < BREAKS[0] || year >= BREAKS.last() || month !in 1..12) return null
        if (day !in 1..monthLength(year, month) || hour !in 0..23 || minute !in 0..59) return null
        val date = LocalDate.ofEpochDay(toEpochDay(year, month, day))
        return LocalDateTime.of(date, LocalTime.of(hour, minute)).atZone(TEHRAN.toZoneId()).toInstant().toEpochMilli()
    }

    /** Days in a Jalali month: 31 for the first six, 30 for the next five, 29 or 30 for Esfand. */
    fun monthLength(year: Int, month: Int): Int = when {
        month <= 6 -> 31
        month <= 11 -> 30
        cycle(year).leap == 0 -> 30
        else -> 29
    }

    /** Epoch day of a Jalali date. */
    internal fun toEpochDay(year: Int, month: Int, day: Int): Long {
        val c = cycle(year)
        val farvardin1 = LocalDate.of(c.gregorianYear, 3, c.march).toEpochDay()
        // Months 1–6 have 31 days and months 7–11 have 30, so month m starts after
        // 31(m-1) days, less one day per month past the sixth.
        return farvardin1 + (month - 1) * 31 - (month / 7) * (month - 7) + day - 1
    }

    /** Jalali date of an epoch day, without time. */
    internal fun fromEpochDay(epochDay: Long): JDate {
        val gy = LocalDate.ofEpochDay(epochDay).year
        var jy = gy - 621
        val c = cycle(jy)
        var k = (epochDay - LocalDate.of(gy, 3, c.march).toEpochDay()).toInt()
        if (k >= 0) {
            // From 1 Farvardin of this Gregorian year: the 186 days of the first six months.
            if (k <= 185) return JDate(jy, 1 + k / 31, k % 31 + 1)
            k -= 186
        } else {
            // Before 1 Farvardin: the day lies in the last months of the year before, whose last
            // six months hold 179 days in a common year and 180 in a leap year.
            jy -= 1
            k += 179
            if (c.leap == 1) k += 1
        }
        return JDate(jy, 7 + k / 30, k % 30 + 1)
    }

    /**
     * leap: 0 in a leap year, else the years since the last one (1–4). gregorianYear: the
     * Gregorian year in which the Jalali year starts. march: the March day of 1 Farvardin.
     */
    private class Cycle(val leap: Int, val gregorianYear: Int, val march: Int)

    private fun cycle(jy: Int): Cycle {
        val gy = jy + 621
        var leapJ = -14
        var jp = BREAKS[0]
        var jump = 0
        // Leap years counted from the first break up to the break before jy.
        for (i in 1 until BREAKS.size) {
            val jm = BREAKS[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = jm
        }
        var n = jy - jp
        // Leap years within the current stretch, up to jy.
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        // Gregorian leap days up to gy, and from them the March day of 1 Farvardin.
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        val march = 20 + leapJ - leapG
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        var leap = ((n + 1) % 33 - 1) % 4
        if (leap == -1) leap = 4
        return Cycle(leap, gy, march)
    }

    /** Years at which the 33-year cycle is broken; the table covers years -61 to 3177. */
    private val BREAKS = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )
}
