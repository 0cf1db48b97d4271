/*
 * Persian display text for numbers, phone numbers, dates and times. Numbers go in with Latin
 * digits and come out with Persian ones; dates are Jalali and read in the Tehran zone. Typed text
 * goes the other way through latinDigitsOnly.
 */
package ir.zentelin.app.util

import java.util.Locale

/** Persian digits and the number, phone and date texts the screens show. */
object Fa {

    private val MONTHS = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    /** [text] with every Latin digit replaced by its Persian form; other characters stay. */
    fun digits(text: String): String = buildString(text.length) {
        for (ch in text) append(if (ch in '0'..'9') '۰' + (ch - '0') else ch)
    }

    /** A number in Persian digits, without grouping: 1405 gives "۱۴۰۵". */
    fun digits(n: Number): String = digits(n.toString())

    /**
     * Only the digits of [text], all as Latin digits: Persian and Arabic-Indic digits are converted
     * and everything else is dropped, so "۰۹۱۲ 34" gives "091234".
     */
    fun latinDigitsOnly(text: CharSequence): String = buildString(text.length) {
        for (ch in text) {
            when (ch) {
                in '0'..'9' -> append(ch)
                in '۰'..'۹' -> append('0' + (ch - '۰'))
                in '٠'..'٩' -> append('0' + (ch - '٠'))
            }
        }
    }

    /**
     * A phone number for display: an 11-digit mobile number "09121234567" gives
     * "۰۹۱۲ ۳۴۵ ۶۷۸۹"; any other shape only has its digits converted.
     */
    fun phone(phone: String): String {
        if (phone.length != 11 || !phone.startsWith("09") || phone.any { it !in '0'..'9' }) return digits(phone)
        return digits("${phone.substring(0, 4)} ${phone.substring(4, 7)} ${phone.substring(7)}")
    }

    /** Name of a Jalali month, 1 = فروردین. */
    fun monthName(month: Int): String = MONTHS[(month - 1).coerceIn(0, 11)]

    /** Clock time in Tehran, "۱۴:۰۵". */
    fun time(millis: Long): String {
        val t = Jalali.local(millis)
        return digits("%02d:%02d".format(Locale.US, t.hour, t.minute))
    }

    /** Jalali date in Tehran, "۵ آبان ۱۴۰۵". */
    fun date(millis: Long): String {
        val d = Jalali.local(millis)
        return "${digits(d.day)} ${monthName(d.month)} ${digits(d.year)}"
    }

    /** Date and time, "۵ آبان ۱۴۰۵، ساعت ۱۴:۰۵". */
    fun dateTime(millis: Long): String = "${date(millis)}، ساعت ${time(millis)}"

    /**
     * Calendar days between the Tehran day of [millis] and today: 0 today, 1 yesterday. A time on
     * a later day gives a negative count.
     */
    fun daysAgo(millis: Long): Int {
        val now = System.currentTimeMillis()
        val today = Jalali.local(now).let { Jalali.toEpochDay(it.year, it.month, it.day) }
        val day = Jalali.local(millis).let { Jalali.toEpochDay(it.year, it.month, it.day) }
        return (today - day).toInt()
    }

    /** The heading of the day [millis] falls on: "امروز", "دیروز", otherwise its date. */
    fun dayGroup(millis: Long): String = when (daysAgo(millis)) {
        0 -> "امروز"
        1 -> "دیروز"
        else -> date(millis)
    }

    /**
     * How long ago [millis] was: "همین حالا" under a minute, then minutes, hours, "دیروز", days up
     * to a month, and the date after that.
     */
    fun ago(millis: Long): String {
        val past = System.currentTimeMillis() - millis
        val days = daysAgo(millis)
        return when {
            past < 60_000 -> "همین حالا"
            past < 3_600_000 -> "${digits(past / 60_000)} دقیقه پیش"
            days < 1 -> "${digits(past / 3_600_000)} ساعت پیش"
            days == 1 -> "دیروز"
            days < 30 -> "${digits(days)} روز پیش"
            else -> date(millis)
        }
    }
}
