/*
 * Exposes a function object that also switches the call's camera.
 */
package ir.zentelin.app.call

object CallActivityFilmedControls4 : () -> Unit {
    override fun invoke() = CallManager.switchCamera()
}
