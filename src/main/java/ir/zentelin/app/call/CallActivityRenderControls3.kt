/*
 * Exposes a function object that hangs up the current call.
 */
package ir.zentelin.app.call

object CallActivityRenderControls3 : () -> Unit {
    override fun invoke() = CallManager.hangup()
}
