/*
 * Declining locks every given key, then declines through CallManager.
 */
package ir.zentelin.app.call

class CallActivitySwipeDecline(private val keys: ArrayList<CallKey>) : () -> Unit {
    override fun invoke() {
        keys.forEach { it.lock() }
        CallManager.decline()
    }
}
