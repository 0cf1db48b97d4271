/*
 * Turns Jalali dates, times, reminder offsets and response statuses into Persian display strings.
 * day() builds on weekday(), which resolves a Jalali date to real time in the Tehran zone at noon.
 * Every number passes through Fa.digits before display.
 */
package ir.zentelin.app.calendar

import ir.zentelin.app.util.Fa
import ir.zentelin.app.util.Jalali
import java.util.Calendar
import java.util.Locale

/** Persian/Jalali date & time formatting helpers shared by calendar UI. */
object CalFmt {

    private val WEEKDAYS = arrayOf("شنبه", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه")

    /** Weekday name for a Jalali date, or "" if the date is invalid. */
    fun weekday(year: Int, month: Int, day: Int): String {
        val millis = Jalali.millis(year, month, day, 12, 0) ?: return ""
        val cal = Calendar.getInstance(Jalali.TEHRAN).apply { timeInMillis = millis }
        // DAY_OF_WEEK % 7 maps Saturday (7) to 0 and Sunday (1) to 1, matching the Saturday-first
        // array.
        return WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) % 7] // Calendar: 1=Sun … 7=Sat → idx
    }

    /** "جمعه ۵ آبان". */
    fun day(year: Int, month: Int, day: Int): String =
        "${weekday(year, month, day)} ${Fa.digits(day)} ${Fa.monthName(month)}"

    /** "۱۴:۳۰" */
    fun hm(hour: Int, minute: Int): String = Fa.digits(String.format(Locale.US, "%02d:%02d", hour, minute))

    /** Human label for a reminder offset in minutes. */
    fun remind(minutes: Int?): String = when {
        minutes == null -> "بدون یادآوری"
        minutes == 0 -> "همان لحظه"
        minutes in 1..59 -> "${Fa.digits(minutes)} دقیقه قبل"
        // Integer division rounds down, so 90 minutes reads as one hour and 2879 minutes as one
        // day.
        minutes in 60..1439 -> "${Fa.digits(minutes / 60)} ساعت قبل"
        else -> "${Fa.digits(minutes / 1440)} روز قبل"
    }

    /** "قبول کرد" / "رد کرد" / "در انتظار پاسخ" for my status. */
    fun status(s: String): Pair<String, Boolean?> = when (s) {
        "accepted" -> "قبول کرد" to true
        "declined" -> "رد کرد" to false
        else -> "در انتظار پاسخ" to null
    }
}
