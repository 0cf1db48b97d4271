/*
 * While the outgoing call is still current, enables local ICE sending, flushes queued candidates,
 * then calls startStatus, in that order.
 */
package ir.zentelin.app.call

internal class OutgoingCallStarter(private val callId: String) : () -> Unit {
    override fun invoke() {
        // Only if the outgoing call is still the current one.
        if (CallManager.state.callId == callId && CallManager.state.phase == CallManager.Phase.OUTGOING) {
            CallManager.canSendIce = true
            CallManager.flushLocalIce(callId)
            CallManager.startStatus(callId)
        }
    }
}
