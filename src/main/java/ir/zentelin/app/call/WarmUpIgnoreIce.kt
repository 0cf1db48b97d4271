/*
 * An ICE-server callback that ignores the list it is given.
 */
package ir.zentelin.app.call

import org.webrtc.PeerConnection

internal object WarmUpIgnoreIce : (List<PeerConnection.IceServer>) -> Unit {
    override fun invoke(servers: List<PeerConnection.IceServer>) {}
}
