/*
 * Lets a thread wait on a latch for a set-description result: success and failure both count down,
 * and failure stores the error, or a default text, in the ref.
 */
package ir.zentelin.app.call

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetSdpObserver(
    private val latch: CountDownLatch,
    private val failure: Ref.ObjectRef<String>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() { latch.countDown() }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) { failure.element = error ?: "set sdp failed"; latch.countDown() }
}
