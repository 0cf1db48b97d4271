/*
 * Fetches the ICE configuration for an account through Api.client, and the result may be null.
 */
package ir.zentelin.app.call

import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.IceConfig

internal class IceFetch(private val account: Account) : () -> IceConfig? {
    override fun invoke(): IceConfig? = Api.client.iceServers(account)
}
