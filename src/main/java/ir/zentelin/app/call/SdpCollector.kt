/*
 * Bridges asynchronous SDP creation to a blocking caller. The result or the error is written into
 * shared Ref holders, and then the latch is released.
 */
package ir.zentelin.app.call

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Hands the created SDP, or the failure message, to a caller waiting on [latch].
 */
class SdpCollector(
    private val result: Ref.ObjectRef<SessionDescription?>,
    private val latch: CountDownLatch,
    private val failure: Ref.ObjectRef<String?>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        result.element = sdp
        // Writing before countDown lets the waiter read the value once await returns.
        latch.countDown()
    }

    override fun onCreateFailure(error: String?) {
        failure.element = error
        latch.countDown()
    }

    /**
     * The set callbacks do nothing, so this observer reports only create outcomes.
     */
    override fun onSetSuccess() {}

    override fun onSetFailure(error: String?) {}
}
