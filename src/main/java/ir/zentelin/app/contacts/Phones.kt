/*
 * Phone number text as typed or stored in the address book. latinDigits only converts digits,
 * for search; normalize brings every way of writing an Iranian mobile number to the 09XXXXXXXXX
 * form the server uses, so numbers can be compared.
 */
package ir.zentelin.app.contacts

/** Digit conversion and number normalising. */
object Phones {

    /** [text] with Persian and Arabic-Indic digits turned into Latin ones; other characters stay. */
    fun latinDigits(text: String): String = buildString(text.length) {
        for (ch in text) {
            append(
                when (ch) {
                    in '۰'..'۹' -> '0' + (ch - '۰')
                    in '٠'..'٩' -> '0' + (ch - '٠')
                    else -> ch
                },
            )
        }
    }

    /**
     * The number's digits in the server's form: "+98 912 123 4567", "0098912…", "98912…" and
     * "912…" all give "09121234567". Other numbers keep only their digits; "" when there are none.
     */
    fun normalize(raw: String): String {
        val digits = latinDigits(raw).filter { it in '0'..'9' }
        val local = when {
            digits.startsWith("0098") && digits.length == 14 -> digits.substring(4)
            digits.startsWith("98") && digits.length == 12 -> digits.substring(2)
            digits.startsWith("0") && digits.length == 11 -> digits.substring(1)
            else -> digits
        }
        return if (local.length == 10 && local.startsWith("9")) "0$local" else digits
    }
}
