/*
 * Fixed text-size scale, from DISPLAY at 24 down to TINY at 11, so screens share the same steps.
 */
package ir.zentelin.app.ui

/**
 * مقیاس اندازهٔ متن.
 */
object Size {
    const val DISPLAY = 24f
    const val TITLE = 19f
    const val HEADING = 15f   // تیتر قسمت
    const val BODY = 14f      // متن اصلی
    const val LABEL = 13f     // متن کمک‌توضیح
    const val SMALL = 12f     // زیرنویس
    const val TINY = 11f      // برچسب کوچک
}
