/*
 * Turns on local ICE candidate sending for one call and flushes the queue.
 */
package ir.zentelin.app.call

import ir.zentelin.app.call.CallManager.canSendIce
import ir.zentelin.app.call.CallManager.flushLocalIce
import ir.zentelin.app.call.CallManager.state

// Starts sending the queued local candidates once, and only while the call is still current.
internal class AcceptFlushIce(
    private val callId: String,
) : () -> Unit {
    override fun invoke() {
        if (state.callId != callId || canSendIce) return
        // Set before flushing, so candidates that arrive later go straight out instead of into
        // localIce.
        canSendIce = true
        flushLocalIce(callId)
    }
}
