/*
 * Implements the app's server API over HttpURLConnection. Each public method builds a path or JSON
 * body, sends it through get, post or request, and maps the JSON reply into app data types,
 * filling in defaults for missing fields. Every call goes through request. It sets timeouts and
 * headers and adds a bearer token when one is given. It turns non-2xx replies and I/O failures
 * into ApiError and reports a 401 on a sent token to ZentelinApp.sessionEnded. Timestamps travel as
 * ISO-8601 text and become epoch milliseconds through parseIso, where 0 stands for missing or
 * unreadable. loginRequest and answer also read and write the local Store through the given
 * context.
 */
package ir.zentelin.app.data

import android.content.Context
import android.os.Build
import ir.zentelin.app.BuildConfig
import ir.zentelin.app.ZentelinApp
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default [ZentelinApi] that speaks HTTPS to the Zentelin server. Uses
 * HttpURLConnection with one bearer token per signed-in account.
 *
 * All functions are blocking; call them only from a background thread.
 */
class HttpBackend(private val context: Context) : ZentelinApi {

    /**
     * trimEnd('/') strips trailing slashes. Every path below starts with '/', so base + path never
     * produces a double slash.
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/')

    // ---- Auth ----------------------------------------------------------

    override fun requestOtp(phone: String): Int =
        post("/api/app/auth/otp", jsonOf("phone" to phone))
            .optInt("codeLength", 5).coerceIn(4, 8)

    /**
     * Returns the server's isNew flag, or false when the key is absent. A non-2xx reply throws
     * ApiError from request instead of returning a value.
     */
    override fun checkOtp(phone: String, code: String): Boolean =
        post("/api/app/auth/otp/check", jsonOf("phone" to phone, "code" to code))
            .optBoolean("isNew", false)

    /**
     * The name is sent trimmed, and only when it is non-blank. The reply has two shapes. When
     * status is confirm_required, the caller gets a ticket to pass to takeover. Otherwise the
     * token and user object are required, and getString throws JSONException if either is missing.
     */
    override fun verify(phone: String, code: String, name: String?): VerifyResult {
        val r = post("/api/app/auth/verify",
            JSONObject().put("phone", phone).put("code", code).put("device", deviceLabel())
                .apply { if (!name.isNullOrBlank()) put("name", name.trim()) })
        // Here the ticket is required, but the current-device block is optional. A missing device
        // name falls back to a fixed label, and a missing lastSeenAt parses to 0.
        if (r.optString("status") == "confirm_required") {
            val c = r.optJSONObject("current")
            return VerifyResult.ConfirmRequired(
                ticket = r.getString("ticket"),
                device = c?.optString("device").orEmpty().ifBlank { "دستگاه دیگر" },
                lastSeenAt = parseIso(c?.optString("lastSeenAt")),
            )
        }
        return VerifyResult.SignedIn(r.getString("token"), profileOf(r))
    }

    /**
     * Exchanges the ticket from ConfirmRequired for a token and profile. It sends the same device
     * label that verify sends.
     */
    override fun takeover(ticket: String): Pair<String, Profile> {
        val r = post("/api/app/auth/takeover",
            JSONObject().put("ticket", ticket).put("device", deviceLabel()))
        return r.getString("token") to profileOf(r)
    }

    /**
     * Phone is required. Name uses optString, so it becomes an empty string when the key is
     * absent.
     */
    private fun profileOf(body: JSONObject): Profile {
        val u = body.getJSONObject("user")
        return Profile(u.getString("phone"), u.optString("name"))
    }

    // ---- Identity ------------------------------------------------------

    override fun updateName(account: Account, name: String): Profile {
        // The returned profile is built from the server's reply, not from the name passed in.
        val u = request("PATCH", "/api/app/me", jsonOf("name" to name.trim()), account.token)
            .getJSONObject("user")
        return Profile(u.getString("phone"), u.optString("name"))
    }

    // ---- Notifications -------------------------------------------------

    override fun logins(account: Account): List<LoginEvent> {
        // A reply without a logins array gives an empty list. Each entry must carry id, site and
        // site.domain, or getString/getJSONObject throws.
        val arr = get("/api/app/logins", account.token).optJSONArray("logins")
            ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val s = o.getJSONObject("site")
            // siteName falls back to the domain when the name is blank. approved defaults to true.
            // Any channel other than "app" maps to QR. Blank browser, os, city and ip show as a
            // dash. iconUrl checks isNull first because Android's optString renders a JSON null as
            // the text "null".
            LoginEvent(
                id = o.getString("id"),
                siteName = s.optString("name").ifBlank { s.getString("domain") },
                domain = s.getString("domain"),
                at = parseIso(o.optString("at")),
                approved = o.optBoolean("approved", true),
                channel = if (o.optString("channel") == "app") Channel.APP else Channel.QR,
                browser = o.optString("browser").ifBlank { "—" },
                os = o.optString("os").ifBlank { "—" },
                city = o.optString("city").ifBlank { "—" },
                ip = o.optString("ip").ifBlank { "—" },
                claims = parseClaims(o.optJSONArray("claims")),
                iconUrl = if (s.isNull("iconUrl")) null
                    else s.optString("iconUrl").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * The before cursor is URL-encoded and added only when non-null. cursor and next come back
     * null when absent or blank, and next is also null when it is JSON null.
     */
    override fun inbox(account: Account, before: String?): InboxPage {
        val q = if (before == null) "" else "?before=${URLEncoder.encode(before, "UTF-8")}"
        val r = get("/api/app/notifications$q", account.token)
        return InboxPage(
            items = parseMessages(r.optJSONArray("notifications")),
            cursor = r.optString("cursor").takeIf { it.isNotBlank() },
            next = if (r.isNull("next")) null else r.optString("next").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Sends {"all": true}. The reply is parsed by request but ignored.
     */
    override fun markAllRead(account: Account) {
        post("/api/app/notifications/read", JSONObject().put("all", true), account.token)
    }

    /**
     * The id is URL-encoded because it becomes a path segment. The empty JSON body still makes
     * request send a Content-Type and a body.
     */
    override fun markClicked(account: Account, id: String) {
        post("/api/app/notifications/${URLEncoder.encode(id, "UTF-8")}/click",
            JSONObject(), account.token)
    }

    /**
     * With a null body, request writes nothing and sends no Content-Type.
     */
    override fun deleteMessage(account: Account, id: String) {
        request("DELETE", "/api/app/notifications/${URLEncoder.encode(id, "UTF-8")}", null, account.token)
    }

    // ---- Connections ---------------------------------------------------

    override fun connections(account: Account): List<Connection> {
        val arr = get("/api/app/connections", account.token).optJSONArray("connections")
            ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val s = o.getJSONObject("site")
            Connection(
                id = o.getString("id"),
                siteName = s.optString("name").ifBlank { s.getString("domain") },
                domain = s.getString("domain"),
                notifications = o.optBoolean("notifications", true),
                promotions = o.optBoolean("promotions", false),
                iconUrl = if (s.isNull("iconUrl")) null
                    else s.optString("iconUrl").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Only the flags that are non-null go into the PATCH body. The result copies the passed
     * connection and overwrites both flags with the server's values. optBoolean gives false for a
     * key the reply lacks.
     */
    override fun setConnectionNotifications(
        account: Account, connection: Connection, notifications: Boolean?, promotions: Boolean?,
    ): Connection {
        val body = JSONObject().apply {
            if (notifications != null) put("notifications", notifications)
            if (promotions != null) put("promotions", promotions)
        }
        val c = request("PATCH", "/api/app/connections/${connection.id}/notifications",
            body, account.token).getJSONObject("connection")
        return connection.copy(notifications = c.optBoolean("notifications"),
            promotions = c.optBoolean("promotions"))
    }

    /**
     * A null array gives an empty list. promo is read once and used twice: for the item's promo
     * field and as the fallback InboxKind.of gets when kind is empty (passed as null).
     */
    fun parseMessages(rows: JSONArray?): List<InboxItem> =
        if (rows == null) emptyList() else (0 until rows.length()).map { i ->
                val o = rows.getJSONObject(i)
                val s = o.getJSONObject("site")
                val promo = o.optBoolean("promo")
                InboxItem(
                    id = o.getString("id"),
                    siteName = s.optString("name").ifBlank { s.getString("domain") },
                    domain = s.getString("domain"),
                    title = o.getString("title"),
                    body = o.optString("body"),
                    at = parseIso(o.optString("at")),
                    promo = promo,
                    read = o.optBoolean("read"),
                    kind = InboxKind.of(o.optString("kind").takeIf { it.isNotEmpty() }, promo),
                    link = o.optJSONObject("link")?.let {
                        // url is required. label becomes null when it is JSON null or blank.
                        InboxLink(it.getString("url"),
                            if (it.isNull("label")) null else it.optString("label").takeIf { l -> l.isNotBlank() })
                    },
                    coupon = o.optJSONObject("coupon")?.let {
                        // code is required. note follows the same null-or-blank rule. expiresAt is
                        // 0 for JSON null and otherwise goes through parseIso, which also returns
                        // 0 for unreadable text.
                        Coupon(it.getString("code"),
                            if (it.isNull("note")) null else it.optString("note").takeIf { n -> n.isNotBlank() },
                            if (it.isNull("expiresAt")) 0L else parseIso(it.optString("expiresAt")))
                    },
                    iconUrl = if (s.isNull("iconUrl")) null
                        else s.optString("iconUrl").takeIf { it.isNotBlank() },
                )
            }

    /**
     * Returns an empty list without making any request.
     */
    override fun banners(): List<Banner> = emptyList()

    /**
     * Channel is mapped to its wire name, and the link code is URL-encoded into the path.
     */
    override fun loginRequest(account: Account, linkCode: String, channel: Channel): LoginRequest {
        val ch = when (channel) { Channel.APP -> "app"; Channel.PHONE -> "phone"; Channel.QR -> "qr" }
        val r = get("/api/app/login-requests/by-link/${URLEncoder.encode(linkCode, "UTF-8")}?channel=$ch",
            account.token).getJSONObject("request")
        val s = r.getJSONObject("site")
        val firstTime = r.optBoolean("firstTime", true)
        // knownAccounts holds each locally stored account whose local login history has an approved
        // login on this request's domain. When the server says this is not the first time, the
        // current account is added too. Example: accounts A and B, only B approved this domain
        // before, and firstTime is false for A; the set becomes {B, A}.
        val knownAccounts = Store.accounts(context)
            .filter { acc ->
                Store.logins(context, acc.phone)
                    .any { it.domain == s.getString("domain") && it.approved }
            }
            .map { it.phone }
            .toMutableSet()
            .apply { if (!firstTime) add(account.phone) }
        // A PHONE request stays PHONE whatever the server says. Otherwise the server's "app" or
        // "qr" wins, and anything else keeps the requested channel. verified defaults to true.
        // Claims fall back to NAME and PHONE when none are sent or recognised. differentNetwork is
        // true only for risk "different_network".
        return LoginRequest(
            id = r.getString("id"),
            siteName = s.optString("name").ifBlank { s.getString("domain") },
            domain = s.getString("domain"),
            verified = s.optBoolean("verified", true),
            channel = if (channel == Channel.PHONE) Channel.PHONE
            else when (r.optString("channel")) { "app" -> Channel.APP; "qr" -> Channel.QR; else -> channel },
            browser = r.optString("browser").ifBlank { "—" },
            os = r.optString("os").ifBlank { "—" },
            city = r.optString("city").ifBlank { "—" },
            ip = r.optString("ip").ifBlank { "—" },
            createdAt = parseIso(r.optString("createdAt")),
            expiresAt = parseIso(r.optString("expiresAt")),
            claims = parseClaims(r.optJSONArray("claims")).ifEmpty { listOf(Claim.NAME, Claim.PHONE) },
            knownAccounts = knownAccounts,
            linkCode = linkCode,
            iconUrl = if (s.isNull("iconUrl")) null else s.optString("iconUrl").takeIf { it.isNotBlank() },
            differentNetwork = r.optString("risk") == "different_network",
        )
    }

    /**
     * Returns null when the reply has no request object or the code is blank.
     */
    override fun pendingLogin(account: Account): String? {
        val r = get("/api/app/login-requests/pending", account.token).optJSONObject("request")
            ?: return null
        return r.optString("code").takeIf { it.isNotBlank() }
    }

    /**
     * The flag picks the approve or deny endpoint, and the request has no body. The local record
     * is written only after the call returns; if post throws, Store is left unchanged. Claims are
     * kept only on approval, and the time comes from the device clock.
     */
    override fun answer(account: Account, request: LoginRequest, approve: Boolean) {
        post(
            if (approve) "/api/app/login-requests/${request.id}/approve"
            else "/api/app/login-requests/${request.id}/deny",
            null, account.token,
        )
        Store.addLogin(context, account.phone, LoginEvent(
            id = request.id, siteName = request.siteName, domain = request.domain,
            at = System.currentTimeMillis(), approved = approve, channel = request.channel,
            browser = request.browser, os = request.os, city = request.city, ip = request.ip,
            claims = if (approve) request.claims else emptyList(),
            iconUrl = request.iconUrl,
        ))
    }

    /**
     * runCatching swallows any exception, including ApiError and network failures, so the caller
     * always continues past this call.
     */
    override fun logout(token: String) {
        runCatching { post("/api/app/auth/logout", null, token) }
    }

    // ---- Calls ---------------------------------------------------------

    override fun calls(account: Account): List<CallRecord> {
        // A missing calls array gives an empty list. peer.phone is required. A direction of "in"
        // means incoming, and anything else means outgoing. duration is 0 when absent.
        val arr = get("/api/app/calls", account.token).optJSONArray("calls") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val peer = o.getJSONObject("peer")
            CallRecord(
                id = o.getString("id"),
                peer = peer.getString("phone"),
                peerName = peer.optString("name"),
                incoming = o.optString("direction") == "in",
                status = CallStatus.of(o.optString("status")),
                at = parseIso(o.optString("at")),
                duration = o.optLong("duration"),
                video = o.optBoolean("video"),
            )
        }
    }

    /**
     * video has three cases. If the key is absent, the limits default to 1800/900. If it is an
     * explicit null, there are no limits. If it is an object, its values are used, with the same
     * per-field defaults.
     */
    override fun iceServers(account: Account): IceConfig {
        val r = get("/api/app/calls/ice", account.token)
        val limits = when {
            !r.has("video") -> VideoLimits(1800, 900)
            r.isNull("video") -> null
            else -> r.getJSONObject("video").let {
                VideoLimits(it.optInt("maxKbps", 1800), it.optInt("relayKbps", 900))
            }
        }
        val dscp = r.optBoolean("dscp", false)
        // Without an iceServers array, the video limits and dscp flag are still returned, with an
        // empty server list.
        val arr = r.optJSONArray("iceServers") ?: return IceConfig(emptyList(), limits, dscp)
        val servers = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // urls may arrive as an array or as a single string; a single string is wrapped in a
            // one-element list. username and credential become null when blank.
            val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map(a::getString) }
                ?: listOf(o.optString("urls"))
            IceServer(urls,
                o.optString("username").takeIf { it.isNotBlank() },
                o.optString("credential").takeIf { it.isNotBlank() })
        }
        return IceConfig(servers, limits, dscp)
    }

    // ---- Address book --------------------------------------------------

    override fun registeredContacts(account: Account, phones: List<String>): Set<String> {
        // LinkedHashSet keeps the server's order and drops duplicates across chunks. Phones go out
        // in chunks of at most 5000, one POST each, with a 30 s read timeout. For example, 12000
        // phones make three requests of 5000, 5000 and 2000. An empty list sends nothing. A chunk
        // whose reply lacks registered is skipped.
        val out = LinkedHashSet<String>()
        phones.chunked(5_000).forEach { chunk ->
            val r = request("POST", "/api/app/contacts/check",
                JSONObject().put("phones", JSONArray(chunk)), account.token, readTimeout = 30_000)
            val arr = r.optJSONArray("registered") ?: return@forEach
            for (i in 0 until arr.length()) out.add(arr.getString(i))
        }
        return out
    }

    /**
     * Only the first 5000 pairs are sent, in one request, and the rest are not sent. Each pair is
     * destructured as name first, then phone.
     */
    override fun syncContacts(account: Account, contacts: List<Pair<String, String>>) {
        val arr = JSONArray()
        contacts.take(5_000).forEach { (name, phone) ->
            arr.put(JSONObject().put("name", name).put("phone", phone))
        }
        request("POST", "/api/app/contacts/sync",
            JSONObject().put("contacts", arr), account.token, readTimeout = 30_000)
    }

    // ---- Calendar ------------------------------------------------------

    private fun eventOf(o: JSONObject) =
        CalEvent.from(JSONObject(o.toString()).put("startsAt", parseIso(o.optString("startsAt"))))

    /**
     * eventOf copies each object by a toString round-trip and replaces startsAt with epoch millis
     * before CalEvent.from. The array's own objects are not modified.
     */
    override fun calendar(account: Account): List<CalEvent> {
        val arr = get("/api/app/calendar", account.token).optJSONArray("events") ?: return emptyList()
        return (0 until arr.length()).map { eventOf(arr.getJSONObject(it)) }
    }

    /**
     * startsAt is formatted in UTC with milliseconds and a literal Z, the first pattern parseIso
     * tries. A null remind is written as explicit JSON null rather than left out. The title is
     * trimmed. invitees is always present, even when empty.
     */
    private fun eventBody(title: String, startsAt: Long, remind: Int?, call: Boolean, invitees: List<String>): JSONObject =
        JSONObject().put("title", title.trim())
            .put("startsAt",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(startsAt)))
            .put("remind", remind ?: JSONObject.NULL).put("call", call)
            .put("invitees", JSONArray().apply { invitees.forEach { put(it) } })

    /**
     * Create uses POST and update uses PATCH with the same body. Both build the result from the
     * event object in the reply.
     */
    override fun createEvent(account: Account, title: String, startsAt: Long, remind: Int?, call: Boolean, invitees: List<String>): CalEvent =
        eventOf(post("/api/app/calendar", eventBody(title, startsAt, remind, call, invitees), account.token)
            .getJSONObject("event"))

    override fun updateEvent(account: Account, id: String, title: String, startsAt: Long, remind: Int?, call: Boolean, invitees: List<String>): CalEvent =
        eventOf(request("PATCH", "/api/app/calendar/$id", eventBody(title, startsAt, remind, call, invitees),
            account.token).getJSONObject("event"))

    override fun deleteEvent(account: Account, id: String) {
        request("DELETE", "/api/app/calendar/$id", null, account.token)
    }

    /**
     * accept maps to "accepted" and anything else to "declined".
     */
    override fun respondEvent(account: Account, id: String, accept: Boolean) {
        post("/api/app/calendar/$id/respond",
            JSONObject().put("status", if (accept) "accepted" else "declined"), account.token)
    }

    // ---- Meetings ------------------------------------------------------

    private fun meetingOf(o: JSONObject): Meeting {
        // A null or blank startsAt becomes JSON null, not 0, before Meeting.from sees it. This
        // differs from eventOf, which passes parseIso's result directly.
        val millis = if (o.isNull("startsAt") || o.optString("startsAt").isBlank()) null
            else parseIso(o.optString("startsAt"))
        return Meeting.from(JSONObject(o.toString()).put("startsAt", millis ?: JSONObject.NULL))
    }

    override fun meetings(account: Account): List<Meeting> {
        val arr = get("/api/app/meetings", account.token).optJSONArray("meetings") ?: return emptyList()
        return (0 until arr.length()).map { meetingOf(arr.getJSONObject(it)) }
    }

    /**
     * title is sent only when non-blank, trimmed. startsAt is sent only when non-null, in the same
     * UTC format eventBody uses. invitees is always sent.
     */
    override fun createMeeting(account: Account, title: String?, startsAt: Long?, invitees: List<String>): Meeting {
        val body = JSONObject().put("invitees", JSONArray().apply { invitees.forEach { put(it) } })
        if (!title.isNullOrBlank()) body.put("title", title.trim())
        if (startsAt != null) body.put("startsAt",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(startsAt)))
        return meetingOf(post("/api/app/meetings", body, account.token).getJSONObject("meeting"))
    }

    override fun deleteMeeting(account: Account, code: String) {
        request("DELETE", "/api/app/meetings/$code", null, account.token)
    }

    // ---- HTTP plumbing -------------------------------------------------

    private fun get(path: String, token: String? = null) = request("GET", path, null, token)
    /**
     * A null body means no request body and no Content-Type.
     */
    private fun post(path: String, body: JSONObject?, token: String? = null) =
        request("POST", path, body, token)

    /**
     * Steps run in a fixed order: configure the connection, write the body, read the status, read
     * the matching stream, then map errors. The connect timeout is fixed at 15 s. The read timeout
     * defaults to 20 s, and the contact calls raise it to 30 s.
     */
    private fun request(method: String, path: String, body: JSONObject?,
                        token: String?, readTimeout: Int = 20_000): JSONObject {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            // The JVM's HttpURLConnection (this host's) refuses PATCH: there it goes as POST with an override header.
            try { requestMethod = method } catch (e: ProtocolException) {
                requestMethod = "POST"; setRequestProperty("X-HTTP-Method-Override", method)
            }
            connectTimeout = 15_000
            this.readTimeout = readTimeout
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ZentelinAndroid/0.1.42")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            // The body must be written before conn.responseCode is read. Reading the response code
            // sends the request, after which doOutput and the output stream can no longer be set
            // up.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            // A 2xx reply is read from inputStream and anything else from errorStream. errorStream
            // may be null, and readAll turns that into an empty string.
            val code = conn.responseCode
            // A body that is not JSON becomes a readable ApiError instead of
            // a raw JSONException.
            val raw = readAll(if (code in 200..299) conn.inputStream else conn.errorStream)
            // A blank reply becomes an empty object, so callers' opt* getters fall back to their
            // defaults. For example, a body-less DELETE reply gives {} and no error.
            val json = if (raw.isBlank()) JSONObject()
            else runCatching { JSONObject(raw) }.getOrElse {
                // A body that is not JSON throws even on 2xx. Codes of 500 and above get a
                // server-error text; every other code gets an unreadable-reply text.
                throw ApiError(
                    if (code >= 500) "خطایی در سرور رخ داد. لطفاً کمی بعد دوباره تلاش کنید."
                    else "پاسخ سرور قابل خواندن نیست",
                    code)
            }
            // Revoked / expired session: tell the app so it can end the
            // session. Only for the token we actually sent.
            if (code == 401 && token != null) {
                // This runs before the status check, so the session is ended even though an
                // ApiError is thrown just after. A 401 on a call made without a token does not end
                // any session.
                ZentelinApp.sessionEnded(context, token)
            }
            // The message comes first from the server's message field, then from a fixed text per
            // known status, then from a generic text that includes the code. The server's code
            // field is attached when non-blank.
            if (code !in 200..299) {
                val message = json.optString("message").ifBlank {
                    when (code) {
                        401 -> "نشست منقضی شده؛ دوباره وارد شوید"
                        403 -> "اجازه ندارید"
                        404 -> "موردی پیدا نشد"
                        409 -> "این درخواست دیگر قابل استفاده نیست"
                        410 -> "مهلت این درخواست تمام شده؛ دوباره QR را اسکن کنید"
                        429 -> "درخواست\u200cهای شما زیاد است؛ کمی بعد دوباره تلاش کنید"
                        else -> "ارتباط برقرار نشد ($code)"
                    }
                }
                throw ApiError(message, code, json.optString("code").takeIf { it.isNotBlank() })
            }
            return json
        } catch (e: ApiError) {
            // This catch comes before the IOException branch, so ApiErrors thrown inside the try
            // reach the caller as they are.
            throw e
        } catch (e: IOException) {
            // No connectivity / DNS / refused connection — reads as a network
            // problem, never as a server error.
            throw ApiError("ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید")
        } finally {
            // Runs after success and after every failure, so no connection is left open.
            conn.disconnect()
        }
    }

    /**
     * A null stream gives "". Otherwise the whole stream is decoded as UTF-8, and use closes the
     * reader.
     */
    private fun readAll(stream: InputStream?): String {
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    /**
     * Null values are left out of the object, not written as JSON null.
     */
    private fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

    // ---- Wire helpers --------------------------------------------------

    private fun parseClaims(a: JSONArray?): List<Claim> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { Claim.of(a.getString(it)) }

    /**
     * Returns 0 for null, blank, or the text "null", which is what optString gives for a JSON
     * null. The literal-Z patterns are tried before the offset patterns. On a mismatch, parse
     * throws and the loop moves on.
     */
    private fun parseIso(raw: String?): Long {
        if (raw.isNullOrBlank() || raw == "null") return 0
        val s = raw.trim()
        // Try the formats, most specific first.
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
        )
        for (p in patterns) {
            try {
                // A fresh formatter is built for each attempt. The UTC zone matters only for the
                // literal-Z patterns; the X patterns read the offset from the text itself.
                val f = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                f.parse(s)?.let { return it.time }
            } catch (e: Exception) { /* try next */ }
        }
        // '+0330' style offsets, which the XXX patterns refuse: the 'Z' pattern parses them.
        return runCatching {
            // Only a trailing ±hh:mm offset loses its colon, so "+03:30" becomes "+0330" to suit
            // the Z pattern. This fallback needs milliseconds. Text that still fails gives 0.
            val noColon = s.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(noColon)?.time
        }.getOrNull() ?: 0L
    }

    // Device label sent at sign-in: manufacturer and model, without repeating
    // a manufacturer the model already starts with; never blank.
    private fun deviceLabel(): String {
        // Null Build fields are treated as empty strings.
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // Example: manufacturer "Acme" with model "acme X1" gives "acme X1", since the prefix
        // check ignores case. Model "X1" gives "Acme X1".
        val joined = when {
            manufacturer.isBlank() -> model
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }.trim()
        // The label is capped at 120 characters.
        return joined.take(120).ifBlank { "Android" }
    }
}
