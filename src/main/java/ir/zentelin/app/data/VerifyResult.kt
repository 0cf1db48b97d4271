/*
 * Carries either a usable session (token and profile) or the details of the confirming device, as
 * a sealed type that callers branch on.
 */
package ir.zentelin.app.data

/**
 * Outcome of verifying a sign-in code:
 *  - [SignedIn]: the code was accepted and a token and profile are available.
 *  - [ConfirmRequired]: the account is bound to another device, which has to confirm the sign-in.
 */
sealed class VerifyResult {
    data class SignedIn(val token: String, val profile: Profile) : VerifyResult()
    data class ConfirmRequired(val ticket: String, val device: String, val lastSeenAt: Long) :
        VerifyResult()
}
