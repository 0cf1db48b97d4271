/*
 * Accepting locks every given key first, then has the activity answer the call.
 */
package ir.zentelin.app.call

class CallActivitySwipeAccept(
    private val keys: ArrayList<CallKey>,
    private val activity: CallActivity,
) : () -> Unit {
    override fun invoke() {
        // Freeze the other key too so a stale drag can't also
        // fire.
        keys.forEach { it.lock() }
        activity.answer()
    }
}
