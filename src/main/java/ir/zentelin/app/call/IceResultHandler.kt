/*
 * Handles the fetched ICE config on exec. Any non-null config updates the video limits and dscp,
 * even one that has no servers. A config with servers is also cached under the phone number with
 * the current time.
 */
package ir.zentelin.app.call

import ir.zentelin.app.call.CallManager.convert
import ir.zentelin.app.call.CallManager.dscp
import ir.zentelin.app.call.CallManager.exec
import ir.zentelin.app.call.CallManager.iceCache
import ir.zentelin.app.call.CallManager.limits
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.IceConfig
import org.webrtc.PeerConnection

// Never fails: on a failure or an empty server list the cached config is used, else no servers.
internal class IceResultHandler(
    private val account: Account,
    private val then: (List<PeerConnection.IceServer>) -> Unit,
    private val cached: Pair<Long, IceConfig>?,
) : (Result<IceConfig?>) -> Unit {
    override fun invoke(result: Result<IceConfig?>) {
        exec.execute {
            // A failed fetch and a null result are treated the same way.
            val config = (if (result.isSuccess) result.getOrNull() else null)?.also {
                limits = it.video
                dscp = it.dscp
            }?.takeIf { it.servers.isNotEmpty() }
            // A response with no servers is neither cached nor used.
            if (config != null) {
                iceCache[account.phone] = System.currentTimeMillis() to config
            }
            // The fallback order is the fresh config, then the cached one, then an empty server
            // list with the current limits.
            then(convert(config ?: cached?.second ?: IceConfig(emptyList(), limits)))
        }
    }
}
