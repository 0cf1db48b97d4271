/*
 * Reads control messages from a data channel for one call and forwards them to CallManager.
 */
package ir.zentelin.app.call

import ir.zentelin.app.call.CallManager.exec
import ir.zentelin.app.call.CallManager.onCtl
import org.webrtc.DataChannel

// Passes text control messages of up to 512 bytes to [onCtl] on `exec`; anything else is dropped.
class CtlChannelObserver(private val callId: String) : DataChannel.Observer {
    override fun onBufferedAmountChange(p: Long) {}

    override fun onStateChange() {}

    override fun onMessage(buffer: DataChannel.Buffer) {
        if (buffer.binary || buffer.data.remaining() > 512) return
        // The bytes are copied on the callback thread, so only the decoded string is passed to
        // exec.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        val msg = String(bytes, Charsets.UTF_8)
        exec.execute { onCtl(callId, msg) }
    }
}
