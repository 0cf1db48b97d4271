/*
 * A stand-in for the app's own server, for running and testing here (the real one can't be had).
 * It keeps everything in memory and answers, on one port, the REST calls of data/HttpBackend under
 * /api/app/… and the WebSocket /api/app/ws of service/RealtimeService. Two requests under /site/
 * do what a site does on its side: ask a phone to approve a login, and send a phone a message.
 * Each one-time code is printed as "OTP <phone> <code>".
 * Start (README): mvn -q -Pserver process-test-classes -Dport=PORT
 */
package zentelin.server

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.websocket.WsContext
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** An error reply: [status] with {"message", "code"}, which HttpBackend turns into ApiError. */
class Refused(val status: Int, message: String, val code: String) : RuntimeException(message)

class Server {
    class Session(val token: String, val phone: String, val device: String, var lastSeenAt: Long)
    class Site(val name: String, val domain: String)
    class Item(val seq: Long, val phone: String, val site: Site, val kind: String, val title: String,
               val body: String, val code: String?, val link: String?, val at: Long, var read: Boolean = false)
    class Link(val id: String, val phone: String, val site: Site,
               var notifications: Boolean = true, var promotions: Boolean = true)
    class LoginReq(val id: String, val code: String, val phone: String?, val site: Site, val at: Long,
                   var status: String = "pending", var channel: String = "app")
    class Login(val id: String, val phone: String, val site: Site, val at: Long, val approved: Boolean, val channel: String)
    class Call(val id: String, val caller: String, val callee: String, val video: Boolean, val at: Long,
               var answeredAt: Long = 0, var duration: Long = 0, var callerStatus: String? = null, var calleeStatus: String? = null)
    class Event(val id: String, val owner: String, var title: String, var startsAt: Long, var remind: Int?,
                var call: Boolean, var invitees: MutableMap<String, String>)
    class Meet(val code: String, val host: String, val title: String, val startsAt: Long?, val invitees: List<String>)

    val names = HashMap<String, String>()              // phone → name, for every registered number
    val otps = HashMap<String, String>()               // phone → the code last sent
    val sessions = HashMap<String, Session>()          // token → session
    val active = HashMap<String, String>()             // phone → its one signed-in token
    val tickets = HashMap<String, Pair<String, String>>() // takeover ticket → phone, name
    val inbox = ArrayList<Item>()
    val links = ArrayList<Link>()
    val requests = ArrayList<LoginReq>()
    val logins = ArrayList<Login>()
    val calls = LinkedHashMap<String, Call>()
    val events = ArrayList<Event>()
    val meetings = ArrayList<Meet>()
    val contacts = HashMap<String, JSONArray>()
    val sockets = HashMap<WsContext, Session>()
    private var seq = 0L
    private val lock = Any()
    private lateinit var app: Javalin

    /** Starts on [port] (0: a free one) and returns the port it listens on. */
    fun start(port: Int): Int {
        app = Javalin.create {
            it.showJavalinBanner = false
            it.startupWatcherEnabled = false
            it.jetty.modifyWebSocketServletFactory { f -> f.idleTimeout = Duration.ofMinutes(2) }
        }
        app.exception(Refused::class.java) { e, ctx -> reply(ctx.status(e.status), fail(e.message, e.code)) }
        app.exception(org.json.JSONException::class.java) { e, ctx -> reply(ctx.status(400), fail(e.message, "bad_request")) }
        routes()
        app.wsBeforeUpgrade("/api/app/ws") { ctx -> synchronized(lock) { session(ctx.header("Authorization")) } }
        app.ws("/api/app/ws") { ws ->
            ws.onConnect { ctx ->
                synchronized(lock) { sockets[ctx] = session(ctx.header("Authorization")) }
                ctx.enableAutomaticPings(20, TimeUnit.SECONDS)
            }
            ws.onMessage { ctx -> synchronized(lock) { sockets[ctx]?.let { frame(ctx, it, JSONObject(ctx.message())) } } }
            ws.onClose { ctx -> synchronized(lock) { sockets.remove(ctx) } }
        }
        app.start(port)
        return app.port()
    }

    fun stop() { app.stop() }

    private fun fail(message: String?, code: String) = JSONObject().put("message", message.orEmpty()).put("code", code)
    private fun reply(ctx: Context, o: JSONObject) { ctx.contentType("application/json; charset=utf-8").result(o.toString()) }

    private fun on(type: HandlerType, path: String, f: (Context, JSONObject) -> JSONObject) {
        app.addHttpHandler(type, path) { ctx ->
            val body = ctx.body().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            reply(ctx, synchronized(lock) { f(ctx, body) })
        }
    }

    /** Like [on], for the app's calls that carry a bearer token. */
    private fun me(type: HandlerType, path: String, f: (Context, JSONObject, String) -> JSONObject) =
        on(type, path) { ctx, body -> f(ctx, body, session(ctx.header("Authorization")).phone) }

    private fun session(auth: String?): Session {
        val s = sessions[auth?.removePrefix("Bearer ")?.trim()]
            ?: throw Refused(401, "نشست منقضی شده؛ دوباره وارد شوید", "unauthorized")
        s.lastSeenAt = System.currentTimeMillis()
        return s
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun millis(s: String) = Instant.parse(s).toEpochMilli()
    private fun id() = UUID.randomUUID().toString().replace("-", "").take(12)
    private fun person(phone: String, status: String = "pending") =
        JSONObject().put("phone", phone).put("name", names[phone].orEmpty()).put("status", status)
    private fun siteJson(s: Site) = JSONObject().put("name", s.name).put("domain", s.domain).put("verified", true).put("iconUrl", JSONObject.NULL)
    private fun phones(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    private fun ok() = JSONObject().put("ok", true)
    private fun user(phone: String) = JSONObject().put("phone", phone).put("name", names[phone].orEmpty())

    /** Sends [frame] on every socket of [phone]. */
    fun push(phone: String, frame: JSONObject) {
        sockets.filterValues { it.phone == phone }.keys.forEach { runCatching { it.send(frame.toString()) } }
    }

    private fun signIn(phone: String, device: String): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(token, phone, device, System.currentTimeMillis())
        active[phone] = token
        return JSONObject().put("status", "ok").put("token", token).put("user", user(phone))
    }

    /** Ends a session: its token stops working, and its sockets get "revoked" and close. */
    private fun endSession(token: String, revoked: Boolean) {
        val s = sessions.remove(token) ?: return
        if (active[s.phone] == token) active.remove(s.phone)
        sockets.filterValues { it === s }.keys.forEach {
            if (revoked) runCatching { it.send(JSONObject().put("type", "revoked").toString()) }
            runCatching { it.closeSession(1000, "revoked") }
            sockets.remove(it)
        }
    }

    private fun checkCode(phone: String, code: String) {
        if (otps[phone] == null || otps[phone] != code) throw Refused(400, "کد واردشده درست نیست", "bad_code")
    }

    private fun routes() {
        val GET = HandlerType.GET; val POST = HandlerType.POST; val PATCH = HandlerType.PATCH; val DELETE = HandlerType.DELETE

        // ---- auth ----
        on(POST, "/api/app/auth/otp") { _, b ->
            val phone = b.getString("phone")
            val code = (1..5).map { ThreadLocalRandom.current().nextInt(10) }.joinToString("")
            otps[phone] = code
            println("OTP $phone $code"); System.out.flush()
            JSONObject().put("codeLength", code.length)
        }
        on(POST, "/api/app/auth/otp/check") { _, b ->
            checkCode(b.getString("phone"), b.getString("code"))
            JSONObject().put("isNew", !names.containsKey(b.getString("phone")))
        }
        on(POST, "/api/app/auth/verify") { _, b ->
            val phone = b.getString("phone")
            checkCode(phone, b.getString("code"))
            otps.remove(phone)
            val name = b.optString("name").ifBlank { names[phone].orEmpty() }
            val current = active[phone]?.let { sessions[it] }
            if (current != null) {
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = phone to name
                JSONObject().put("status", "confirm_required").put("ticket", ticket)
                    .put("current", JSONObject().put("device", current.device).put("lastSeenAt", iso(current.lastSeenAt)))
            } else {
                names[phone] = name
                signIn(phone, b.optString("device"))
            }
        }
        on(POST, "/api/app/auth/takeover") { _, b ->
            val (phone, name) = tickets.remove(b.getString("ticket"))
                ?: throw Refused(410, "مهلت تأیید تمام شده؛ دوباره وارد شوید", "expired")
            active[phone]?.let { endSession(it, revoked = true) }
            names[phone] = name
            signIn(phone, b.optString("device"))
        }
        on(POST, "/api/app/auth/logout") { ctx, _ -> session(ctx.header("Authorization")).let { endSession(it.token, false) }; ok() }
        me(PATCH, "/api/app/me") { _, b, phone -> names[phone] = b.optString("name"); JSONObject().put("user", user(phone)) }

        // ---- inbox, logins, connections ----
        me(GET, "/api/app/notifications") { ctx, _, phone ->
            val mine = inbox.filter { it.phone == phone }.sortedByDescending { it.seq }
            val before = ctx.queryParam("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val page = mine.filter { it.seq < before }.take(30)
            JSONObject().put("notifications", JSONArray(page.map(::itemJson)))
                .put("cursor", (mine.firstOrNull()?.seq ?: 0).toString())
                .put("next", if (page.isNotEmpty() && mine.any { it.seq < page.last().seq }) page.last().seq.toString() else JSONObject.NULL)
        }
        me(POST, "/api/app/notifications/read") { _, _, phone -> inbox.filter { it.phone == phone }.forEach { it.read = true }; ok() }
        me(POST, "/api/app/notifications/{id}/click") { ctx, _, phone -> item(ctx, phone).read = true; ok() }
        me(DELETE, "/api/app/notifications/{id}") { ctx, _, phone -> inbox.remove(item(ctx, phone)); ok() }
        me(GET, "/api/app/logins") { _, _, phone ->
            JSONObject().put("logins", JSONArray(logins.filter { it.phone == phone }.sortedByDescending { it.at }.map {
                JSONObject().put("id", it.id).put("site", siteJson(it.site)).put("at", iso(it.at)).put("approved", it.approved)
                    .put("channel", it.channel).put("claims", JSONArray(listOf("name", "phone")))
            }))
        }
        me(GET, "/api/app/connections") { _, _, phone -> JSONObject().put("connections", JSONArray(links.filter { it.phone == phone }.map(::linkJson))) }
        me(PATCH, "/api/app/connections/{id}/notifications") { ctx, b, phone ->
            val c = links.firstOrNull { it.id == ctx.pathParam("id") && it.phone == phone } ?: throw Refused(404, "", "not_found")
            if (b.has("notifications")) c.notifications = b.getBoolean("notifications")
            if (b.has("promotions")) c.promotions = b.getBoolean("promotions")
            JSONObject().put("connection", linkJson(c))
        }

        // ---- site logins ----
        me(GET, "/api/app/login-requests/by-link/{code}") { ctx, _, phone ->
            val r = requests.firstOrNull { it.code == ctx.pathParam("code") && (it.phone == null || it.phone == phone) }
                ?: throw Refused(404, "درخواست ورود پیدا نشد", "not_found")
            open(r)
            r.channel = if (ctx.queryParam("channel") == "qr") "qr" else "app"
            JSONObject().put("request", JSONObject().put("id", r.id).put("site", siteJson(r.site)).put("channel", r.channel)
                .put("createdAt", iso(r.at)).put("expiresAt", iso(r.at + REQUEST_TTL)).put("claims", JSONArray(listOf("name", "phone")))
                .put("firstTime", logins.none { it.phone == phone && it.site.domain == r.site.domain && it.approved }))
        }
        me(GET, "/api/app/login-requests/pending") { _, _, phone ->
            val r = requests.lastOrNull { it.phone == phone && it.status == "pending" && System.currentTimeMillis() < it.at + REQUEST_TTL }
            if (r == null) JSONObject() else JSONObject().put("request", JSONObject().put("code", r.code))
        }
        for (answer in listOf("approve", "deny")) me(POST, "/api/app/login-requests/{id}/$answer") { ctx, _, phone ->
            val r = requests.firstOrNull { it.id == ctx.pathParam("id") && (it.phone == null || it.phone == phone) }
                ?: throw Refused(404, "درخواست ورود پیدا نشد", "not_found")
            open(r)
            r.status = answer
            logins.add(Login(r.id, phone, r.site, System.currentTimeMillis(), answer == "approve", r.channel))
            if (answer == "approve") link(phone, r.site)
            ok()
        }

        // ---- calls, contacts ----
        me(GET, "/api/app/calls") { _, _, phone ->
            JSONObject().put("calls", JSONArray(calls.values.filter { it.caller == phone || it.callee == phone }.reversed().map {
                val out = it.caller == phone
                val status = (if (out) it.callerStatus else it.calleeStatus)
                    ?: if (it.answeredAt > 0) "answered" else if (out) "unanswered" else "missed"
                JSONObject().put("id", it.id).put("peer", user(if (out) it.callee else it.caller))
                    .put("direction", if (out) "out" else "in").put("status", status).put("at", iso(it.at))
                    .put("duration", it.duration).put("video", it.video)
            }))
        }
        me(GET, "/api/app/calls/ice") { _, _, _ -> JSONObject().put("iceServers", JSONArray()) }
        me(POST, "/api/app/contacts/check") { _, b, _ -> JSONObject().put("registered", JSONArray(phones(b.optJSONArray("phones")).filter(names::containsKey))) }
        me(POST, "/api/app/contacts/sync") { _, b, phone -> contacts[phone] = b.optJSONArray("contacts") ?: JSONArray(); ok() }

        // ---- calendar ----
        me(GET, "/api/app/calendar") { _, _, phone ->
            JSONObject().put("events", JSONArray(events.filter { it.owner == phone || phone in it.invitees }.map { eventJson(it, phone) }))
        }
        me(POST, "/api/app/calendar") { _, b, phone ->
            val e = Event(id(), phone, "", 0, null, false, LinkedHashMap())
            events.add(e)
            JSONObject().put("event", eventJson(setEvent(e, b), phone))
        }
        me(PATCH, "/api/app/calendar/{id}") { ctx, b, phone ->
            val e = event(ctx, phone, owner = true)
            val before = e.invitees.keys.toList()
            before.forEach { push(it, JSONObject().put("type", "calendar")) }
            JSONObject().put("event", eventJson(setEvent(e, b, before), phone))
        }
        me(DELETE, "/api/app/calendar/{id}") { ctx, _, phone ->
            val e = event(ctx, phone, owner = true)
            events.remove(e)
            e.invitees.keys.forEach { push(it, JSONObject().put("type", "calendar")) }
            ok()
        }
        me(POST, "/api/app/calendar/{id}/respond") { ctx, b, phone ->
            val e = event(ctx, phone, owner = false)
            e.invitees[phone] = if (b.optString("status") == "accepted") "accepted" else "declined"
            push(e.owner, JSONObject().put("type", "calendar"))
            ok()
        }

        // ---- meetings ----
        me(GET, "/api/app/meetings") { _, _, phone ->
            JSONObject().put("meetings", JSONArray(meetings.filter { it.host == phone || phone in it.invitees }.map { meetJson(it, phone) }))
        }
        me(POST, "/api/app/meetings") { _, b, phone ->
            val code = (1..10).map { "abcdefghijkmnopqrstuvwxyz"[ThreadLocalRandom.current().nextInt(25)] }.joinToString("")
            val m = Meet(code, phone, b.optString("title"), b.optString("startsAt").takeIf { it.isNotBlank() }?.let(::millis),
                phones(b.optJSONArray("invitees")))
            meetings.add(m)
            m.invitees.forEach { push(it, JSONObject().put("type", "meeting")) }
            JSONObject().put("meeting", meetJson(m, phone))
        }
        me(DELETE, "/api/app/meetings/{code}") { ctx, _, phone ->
            val m = meetings.firstOrNull { it.code == ctx.pathParam("code") } ?: throw Refused(404, "", "not_found")
            if (m.host != phone) throw Refused(403, "", "forbidden")
            meetings.remove(m)
            m.invitees.forEach { push(it, JSONObject().put("type", "meeting")) }
            ok()
        }

        // ---- what a site does on its side ----
        // {phone, site, domain?, code?} → a login request for that phone; its link code is returned.
        on(POST, "/site/login-request") { _, b ->
            val phone = b.optString("phone").takeIf { it.isNotBlank() }
            val r = LoginReq(id(), b.optString("code").ifBlank { id().take(8) }, phone, site(b), System.currentTimeMillis())
            requests.add(r)
            if (phone != null) push(phone, JSONObject().put("type", "login_request").put("code", r.code).put("site", r.site.name))
            JSONObject().put("id", r.id).put("code", r.code)
        }
        // {phone, kind, title, body, code?, link?, site?, domain?} → a message in that phone's inbox.
        on(POST, "/site/message") { _, b ->
            val phone = b.getString("phone")
            val kind = b.optString("kind").ifBlank { "notice" }
            val c = link(phone, site(b))
            if (!(if (kind == "promo") c.promotions else c.notifications)) return@on JSONObject().put("delivered", false)
            val item = Item(++seq, phone, c.site, kind, b.getString("title"), b.optString("body"),
                b.optString("code").ifBlank { null }, b.optString("link").ifBlank { null }, System.currentTimeMillis())
            inbox.add(item)
            push(phone, event(item))
            JSONObject().put("delivered", true).put("id", "n${item.seq}").put("seq", item.seq)
        }
    }

    private fun site(b: JSONObject) = Site(b.optString("site").ifBlank { "سایت نمونه" }, b.optString("domain").ifBlank { "site.example" })

    private fun link(phone: String, site: Site) = links.firstOrNull { it.phone == phone && it.site.domain == site.domain }
        ?: Link(id(), phone, site).also { links.add(it) }

    private fun open(r: LoginReq) {
        if (System.currentTimeMillis() >= r.at + REQUEST_TTL) throw Refused(410, "", "expired")
        if (r.status != "pending") throw Refused(409, "", "answered")
    }

    private fun item(ctx: Context, phone: String) =
        inbox.firstOrNull { "n${it.seq}" == ctx.pathParam("id") && it.phone == phone } ?: throw Refused(404, "", "not_found")

    private fun itemJson(i: Item) = JSONObject().put("id", "n${i.seq}").put("site", siteJson(i.site)).put("title", i.title)
        .put("body", i.body).put("at", iso(i.at)).put("promo", i.kind == "promo").put("read", i.read).put("kind", i.kind)
        .apply {
            if (i.link != null) put("link", JSONObject().put("url", i.link).put("label", JSONObject.NULL))
            if (i.code != null) put("coupon", JSONObject().put("code", i.code).put("note", JSONObject.NULL).put("expiresAt", JSONObject.NULL))
        }

    private fun event(i: Item) = JSONObject().put("type", "event").put("seq", i.seq).put("kind", "notification").put("data", itemJson(i))

    private fun linkJson(c: Link) = JSONObject().put("id", c.id).put("site", siteJson(c.site))
        .put("notifications", c.notifications).put("promotions", c.promotions)

    private fun event(ctx: Context, phone: String, owner: Boolean): Event {
        val e = events.firstOrNull { it.id == ctx.pathParam("id") && (it.owner == phone || phone in it.invitees) }
            ?: throw Refused(404, "", "not_found")
        if (owner && e.owner != phone) throw Refused(403, "", "forbidden")
        return e
    }

    /** Writes the body into [e] and tells the invitees; those already invited keep their answer. */
    private fun setEvent(e: Event, b: JSONObject, before: List<String> = emptyList()): Event {
        e.title = b.optString("title"); e.startsAt = millis(b.getString("startsAt"))
        e.remind = if (b.isNull("remind")) null else b.optInt("remind"); e.call = b.optBoolean("call")
        e.invitees = phones(b.optJSONArray("invitees")).associateWithTo(LinkedHashMap()) { e.invitees[it] ?: "pending" }
        e.invitees.keys.filter { it !in before }.forEach { push(it, JSONObject().put("type", "calendar")) }
        return e
    }

    private fun eventJson(e: Event, phone: String) = JSONObject().put("id", e.id).put("title", e.title)
        .put("startsAt", iso(e.startsAt)).put("remind", e.remind ?: JSONObject.NULL).put("call", e.call)
        .put("mine", e.owner == phone).put("owner", person(e.owner, "accepted"))
        .put("status", if (e.owner == phone) "accepted" else e.invitees[phone])
        .put("invitees", JSONArray(e.invitees.map { (p, s) -> person(p, s) }))

    private fun meetJson(m: Meet, phone: String) = JSONObject().put("code", m.code).put("title", m.title)
        .put("startsAt", m.startsAt?.let(::iso) ?: JSONObject.NULL).put("status", "scheduled").put("max", 5)
        .put("mine", m.host == phone).put("live", 0).put("host", person(m.host, "accepted"))
        .put("invitees", JSONArray(m.invitees.map { person(it) }))

    // ---- the socket's frames ----

    private fun frame(ws: WsContext, s: Session, f: JSONObject) {
        when (val type = f.optString("type")) {
            // welcome with the newest seq, then the events the app hasn't seen.
            "hello" -> {
                val mine = inbox.filter { it.phone == s.phone }
                ws.send(JSONObject().put("type", "welcome").put("latest_seq", mine.maxOfOrNull { it.seq } ?: 0).toString())
                mine.filter { it.seq > f.optLong("last_seq") }.forEach { ws.send(event(it).toString()) }
            }
            "call" -> {
                val to = f.optString("to")
                val call = Call(f.optString("callId"), s.phone, to, f.optBoolean("video"), System.currentTimeMillis())
                calls[call.id] = call
                if (sockets.values.none { it.phone == to }) {
                    call.callerStatus = "unanswered"; call.calleeStatus = "missed"
                    ws.send(JSONObject().put("type", "unavailable").put("callId", call.id).put("reason", "offline").toString())
                    return
                }
                push(to, JSONObject().put("type", "incoming").put("callId", call.id).put("from", s.phone)
                    .put("name", names[s.phone].orEmpty()).put("sdp", f.optString("sdp")).put("video", call.video))
                ws.send(JSONObject().put("type", "ringing").put("callId", call.id).toString())
            }
            // Relayed to the call's other party.
            "preanswer", "answer", "ice", "hangup", "media", "sdp" -> {
                val call = calls[f.optString("callId")] ?: return
                if (s.phone != call.caller && s.phone != call.callee) return
                val now = System.currentTimeMillis()
                if (type == "answer" && call.answeredAt == 0L) call.answeredAt = now
                if (type == "hangup" && call.callerStatus == null) {
                    val declined = f.optString("reason") == "declined" || f.optString("reason") == "busy"
                    when {
                        call.answeredAt > 0 -> { call.callerStatus = "answered"; call.calleeStatus = "answered"; call.duration = (now - call.answeredAt) / 1000 }
                        declined || s.phone == call.callee -> { call.callerStatus = "declined"; call.calleeStatus = "declined" }
                        else -> { call.callerStatus = "cancelled"; call.calleeStatus = "missed" }
                    }
                }
                push(if (s.phone == call.caller) call.callee else call.caller, f)
            }
        }
    }

    companion object {
        const val REQUEST_TTL = 5 * 60_000L

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
            val port = Server().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("Zentelin stand-in server on http://localhost:$port"); System.out.flush()
        }
    }
}
