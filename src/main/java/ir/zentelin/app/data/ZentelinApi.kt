/*
 * Declares the calls the app makes to the fingetd server. The auth methods work from a phone
 * number and code, and most later calls take an Account. The meeting and calendar methods have
 * default bodies, so an implementation need not override them. By default the create and update
 * methods throw ApiError with 0 as the second argument, the list queries return an empty list, and
 * delete and respond do nothing.
 */
package ir.zentelin.app.data

import org.json.JSONException

/** Everything the app needs from the fingetd server. */
interface ZentelinApi {
    // ── auth ──
    fun requestOtp(phone: String): Int

    fun checkOtp(phone: String, code: String): Boolean

    fun verify(phone: String, code: String, name: String?): VerifyResult

    fun takeover(ticket: String): Pair<String, Profile>

    fun logout(token: String)

    fun updateName(account: Account, name: String): Profile

    // ── feed ──
    fun inbox(account: Account, before: String? = null): InboxPage

    /**
     * Declared so that Java callers know this call may throw JSONException.
     */
    @Throws(JSONException::class)
    fun markAllRead(account: Account)

    fun deleteMessage(account: Account, id: String)

    fun markClicked(account: Account, id: String)

    fun pendingLogin(account: Account): String?

    fun loginRequest(account: Account, linkCode: String, channel: Channel): LoginRequest

    /** Approves or denies a pending login request. */
    fun answer(account: Account, request: LoginRequest, approve: Boolean)

    fun banners(): List<Banner>

    fun logins(account: Account): List<LoginEvent>

    fun connections(account: Account): List<Connection>

    /** Updates a connected site's notification and promotion preferences; null leaves a setting as is. */
    fun setConnectionNotifications(account: Account, connection: Connection, notifications: Boolean?,
                                   promotions: Boolean?): Connection

    fun iceServers(account: Account): IceConfig

    /**
     * Each contact is a pair of two strings. Overriding this is optional, because the default body
     * sends nothing and returns normally.
     */
    @Throws(JSONException::class)
    fun syncContacts(account: Account, contacts: List<Pair<String, String>>) {
        // Default no-op.
    }

    fun registeredContacts(account: Account, phones: List<String>): Set<String>

    fun calls(account: Account): List<CallRecord>

    // ── Group meetings (not available in this trial build unless overridden) ──
    fun createMeeting(account: Account, title: String?, startsAt: Long?, invitees: List<String>): Meeting =
        throw ApiError("جلسه‌ی گروهی در این نسخه‌ی آزمایشی نیست", 0)
    /**
     * This default returns an empty list, so a screen shows no meetings rather than an error.
     */
    fun meetings(account: Account): List<Meeting> = emptyList()
    fun deleteMeeting(account: Account, code: String) {}

    // ── School calendar (not available in this trial build unless overridden) ──
    fun calendar(account: Account): List<CalEvent> = emptyList()
    /**
     * By default both createEvent and updateEvent throw ApiError. Callers must be ready to catch
     * it, unlike calendar(), which returns empty.
     */
    fun createEvent(account: Account, title: String, startsAt: Long,
                    remind: Int?, call: Boolean, invitees: List<String>): CalEvent =
        throw ApiError("تقویم در این نسخه‌ی آزمایشی نیست", 0)
    fun updateEvent(account: Account, id: String, title: String, startsAt: Long,
                    remind: Int?, call: Boolean, invitees: List<String>): CalEvent =
        throw ApiError("تقویم در این نسخه‌ی آزمایشی نیست", 0)
    /**
     * By default respondEvent and deleteEvent do nothing, so the call seems to succeed without any
     * change on the server.
     */
    fun respondEvent(account: Account, id: String, accept: Boolean) {}
    fun deleteEvent(account: Account, id: String) {}
}
