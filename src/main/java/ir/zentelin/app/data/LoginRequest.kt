package ir.zentelin.app.data

/**
 * A third-party login request. `linkCode` is what identifies the request when
 * answering it.
 */
data class LoginRequest(
    val id: String,
    val siteName: String,
    val domain: String,
    val verified: Boolean,
    val channel: Channel,
    val browser: String,
    val os: String,
    val city: String,
    val ip: String,
    val createdAt: Long,
    val expiresAt: Long,
    val claims: List<Claim>,
    /** Phones of the accounts that have already signed in to this site before. */
    val knownAccounts: Set<String>,
    /** What identifies this request when answering it. Defaults to `id`. */
    val linkCode: String = id,
    /** The requesting site's own icon, as a URL. */
    val iconUrl: String? = null,
    /** The request was opened while a different account was active on this phone. */
    val differentNetwork: Boolean = false,
) {
    /** `true` when this person has never signed in to the site before. */
    fun firstTimeFor(phone: String): Boolean = phone !in knownAccounts
}
