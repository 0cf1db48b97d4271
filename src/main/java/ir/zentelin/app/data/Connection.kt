/*
 * Holds a site connection with notification and promotion flags and an optional icon URL.
 */
package ir.zentelin.app.data

data class Connection(
    val id: String,
    val siteName: String,
    val domain: String,
    val notifications: Boolean,
    val promotions: Boolean,
    val iconUrl: String? = null,
)
