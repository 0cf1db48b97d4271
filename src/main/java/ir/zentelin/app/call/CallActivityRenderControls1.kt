/*
 * Exposes a function object that also toggles the call's speaker.
 */
package ir.zentelin.app.call

object CallActivityRenderControls1 : () -> Unit {
    override fun invoke() = CallManager.toggleSpeaker()
}
