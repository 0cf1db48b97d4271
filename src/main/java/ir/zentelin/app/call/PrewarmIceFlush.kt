/*
 * Opens local ICE sending and flushes queued candidates for this call, only while canSendIce is
 * still false.
 */
package ir.zentelin.app.call

internal class PrewarmIceFlush(private val callId: String) : () -> Unit {
    override fun invoke() {
        if (CallManager.state.callId == callId && !CallManager.canSendIce) {
            CallManager.canSendIce = true
            CallManager.flushLocalIce(callId)
        }
    }
}
