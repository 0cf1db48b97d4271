/*
 * One ICE server: its URLs, with an optional username and credential.
 */
package ir.zentelin.app.data

data class IceServer(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
