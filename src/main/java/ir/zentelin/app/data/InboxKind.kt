/*
 * Message categories, each with a wire key and a display title.
 */
package ir.zentelin.app.data

enum class InboxKind(val key: String, val title: String) {
    REMINDER("reminder", "یادآوری"),
    SECURITY("security", "امنیت حساب"),
    PROMO("promo", "پیشنهاد"),
    NOTICE("notice", "اطلاع‌رسانی");

    companion object {
        /**
         * An unmatched or null key falls back to the promo flag. For example, of("x", true) gives
         * PROMO and of(null, false) gives NOTICE.
         */
        fun of(key: String?, promo: Boolean): InboxKind =
            values().firstOrNull { it.key == key } ?: if (promo) PROMO else NOTICE
    }
}
