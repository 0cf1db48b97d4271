/*
 * Exposes a function object that toggles the call's speaker.
 */
package ir.zentelin.app.call

object CallActivityToggleSpeaker : () -> Unit {
    override fun invoke() = CallManager.toggleSpeaker()
}
