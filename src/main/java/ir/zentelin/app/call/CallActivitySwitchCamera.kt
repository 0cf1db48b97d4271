/*
 * Exposes a function object that switches the call's camera.
 */
package ir.zentelin.app.call

object CallActivitySwitchCamera : () -> Unit {
    override fun invoke() = CallManager.switchCamera()
}
