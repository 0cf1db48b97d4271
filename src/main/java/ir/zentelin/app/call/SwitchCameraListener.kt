/*
 * The check and the update run later on exec, so a camera turned off meanwhile drops the result.
 */
package ir.zentelin.app.call

// Records the new camera facing after a switch, if the camera is still on.
internal object SwitchCameraListener : (Boolean) -> Unit {
    override fun invoke(front: Boolean) {
        CallManager.exec.execute {
            if (CallManager.state.camera) {
                CallManager.set(CallManager.state.copy(isFrontCam = front)) }
        }
    }
}
