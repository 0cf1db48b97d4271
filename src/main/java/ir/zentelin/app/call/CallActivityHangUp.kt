/*
 * Exposes a function object that hangs up the current call.
 */
package ir.zentelin.app.call

object CallActivityHangUp : () -> Unit {
    override fun invoke() = CallManager.hangup()
}
