/*
 * Exposes a function object that switches the call's camera.
 */
package ir.zentelin.app.call

object CallActivityBuild11 : () -> Unit {
    override fun invoke() = CallManager.switchCamera()
}
