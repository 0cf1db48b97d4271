package ir.zentelin.app.contacts

import org.junit.Assert.assertEquals
import org.junit.Test

class PhonesTest {
    /** Every spelling of one mobile number meets in the server's 09… form; other numbers keep their digits. */
    @Test fun normalizeForMatching() {
        for (raw in listOf("+98 912 123 4567", "0098-912-123-4567", "989121234567", "912 123 4567", "۰۹۱۲ ۱۲۳ ۴۵۶۷"))
            assertEquals(raw, "09121234567", Phones.normalize(raw))
        assertEquals("02188776655", Phones.normalize("021 8877 6655"))
        assertEquals("0912 345", Phones.latinDigits("۰۹۱۲ ٣٤5"))
    }
}
