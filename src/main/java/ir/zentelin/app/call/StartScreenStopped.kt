/*
 * The work is queued on exec and does not run on the caller's thread.
 */
package ir.zentelin.app.call

// Ends screen sharing on the call executor.
internal object StartScreenStopped : () -> Unit {
    override fun invoke() { CallManager.exec.execute { CallManager.endScreen(true) } }
}
