/*
 * Holds a discount code and checks its expiry against a clock.
 */
package ir.zentelin.app.data

// کد تخفیف. expiresAt: epoch (میلی‌ثانیه)؛ 0 ⇒ بدون انقضا.
data class Coupon(val code: String, val note: String?, val expiresAt: Long = 0L) {
    /**
     * Example: expiresAt 500 with now 1000 is expired; with expiresAt 1500 it is not yet expired.
     */
    fun expired(now: Long = System.currentTimeMillis()) = expiresAt in 1..now
}
