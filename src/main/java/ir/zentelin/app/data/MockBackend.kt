/*
 * Implements ZentelinApi entirely on the device: each call first sleeps for a random delay, then
 * reads or writes a private SharedPreferences file and the Store helper instead of contacting a
 * server. Sign-in runs requestOtp, checkOtp, then verify, which either returns SignedIn or, for a
 * phone ending in "00" that still needs confirmation, ConfirmRequired whose ticket is later passed
 * to takeover. Both sign-in paths record the phone and name in preferences and call seed, which
 * fills a first login history and inbox. In loginRequest the site and device are picked from the
 * scanned code's hash, and answer appends a LoginEvent that later feeds connections and the
 * available accounts of future requests.
 */
package ir.zentelin.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.random.Random

/**
 * Offline stand-in for the backend. Accounts, login histories and inboxes
 * persist in SharedPreferences. Any mobile number of the form 09xxxxxxxxx is
 * accepted as a phone number; the OTP code is [CODE].
 */
class MockBackend(private val context: Context) : ZentelinApi {

    /**
     * A getter, so the preferences object is fetched again on every access rather than held in a
     * field; all keys below share this one file, with per-phone suffixes such as "name_<phone>".
     */
    private val prefs get() = context.getSharedPreferences("zentelin_mock", Context.MODE_PRIVATE)
    /**
     * Blocks the calling thread for a random time in [min, max) milliseconds; Random.nextLong
     * throws IllegalArgumentException if min is not below max, so every caller passes min < max.
     */
    private fun latency(min: Long = 350, max: Long = 800) = Thread.sleep(Random.nextLong(min, max))

    /** The mock never has a pending login. */
    override fun pendingLogin(account: Account): String? = null

    // ---- Auth ----

    override fun requestOtp(phone: String): Int {
        latency()
        checkPhone(phone)
        // Only the phone format is checked here; no code is generated or stored, since checkCode
        // compares against the fixed CODE.
        return 5
    }

    override fun checkOtp(phone: String, code: String): Boolean {
        latency(250, 500)
        checkCode(code)
        // True when the phone is not yet in the stored "phones" set, i.e. a name must still be
        // collected before verify can succeed.
        return phone !in prefs.getStringSet("phones", emptySet())!!
    }

    override fun verify(phone: String, code: String, name: String?): VerifyResult {
        latency()
        checkPhone(phone)
        checkCode(code)

        // A phone ending in two zeros with no local account must confirm taking
        // over an existing session. Once taken over, such a number behaves like
        // any other.
        if (phone.endsWith("00") && !Store.hasAccount(context, phone) &&
            prefs.getString("taken_$phone", null) == null
        ) return VerifyResult.ConfirmRequired(
            ticket = "mock-ticket-$phone",
            device = "Samsung Galaxy S23",
            lastSeenAt = System.currentTimeMillis() - 25 * 60_000,
        )

        // These reads happen only after the takeover check above, so a phone that needs
        // confirmation never gets an account recorded here.
        val phones = prefs.getStringSet("phones", emptySet())!!
        val savedName = prefs.getString("name_$phone", null)
        // A non-blank name argument wins and is trimmed; otherwise the previously saved name is
        // reused, and a first sign-in with a blank or null name throws ApiError.
        val finalName = when {
            !name.isNullOrBlank() -> name.trim()
            savedName != null -> savedName
            else -> throw ApiError("نام و نام خانوادگی را وارد کنید")
        }
        // phones + phone builds a new set instead of mutating the one getStringSet returned, which
        // SharedPreferences requires; adding an existing phone leaves the set unchanged.
        prefs.edit().putStringSet("phones", phones + phone).putString("name_$phone", finalName).apply()
        // Runs on every sign-in, but seed only writes lists that are still empty, so repeated
        // sign-ins keep existing history.
        seed(phone)
        return VerifyResult.SignedIn("mock-${UUID.randomUUID()}", Profile(phone, finalName))
    }

    override fun takeover(ticket: String): Pair<String, Profile> {
        latency()
        // Recovers the phone from the ticket format built in verify, so "mock-ticket-09120000000"
        // yields "09120000000".
        val phone = ticket.removePrefix("mock-ticket-")
        // When the phone has no saved name, a fixed placeholder name is stored and returned.
        val name = prefs.getString("name_$phone", null) ?: "کاربر آزمایشی"
        prefs.edit().putStringSet("phones", prefs.getStringSet("phones", emptySet())!! + phone)
            .putString("name_$phone", name)
            // Marks the phone as taken over so verify() no longer asks for confirmation.
            .putString("taken_$phone", "1")
            .apply()
        seed(phone)
        return "mock-${UUID.randomUUID()}" to Profile(phone, name)
    }

    override fun updateName(account: Account, name: String): Profile {
        latency(250, 500)
        val clean = name.trim()
        // Length is counted after trimming, so "  a " is rejected while "ab" is accepted.
        if (clean.length < 2) throw ApiError("نام خیلی کوتاه است")
        prefs.edit().putString("name_${account.phone}", clean).apply()
        return Profile(account.phone, clean)
    }

    override fun logout(token: String) { latency(150, 300) }

    // ---- Account data ----

    override fun logins(account: Account): List<LoginEvent> {
        latency(200, 450)
        return Store.logins(context, account.phone)
    }

    override fun inbox(account: Account, before: String?): InboxPage {
        latency(200, 450)
        // The mock serves its whole inbox as one page.
        return InboxPage(if (before == null) Store.inbox(context, account.phone) else emptyList(), null)
    }

    override fun markAllRead(account: Account) { latency(100, 250) }
    override fun markClicked(account: Account, id: String) { latency(100, 250) }

    override fun deleteMessage(account: Account, id: String) {
        latency(150, 350)
        // Only this call removes inbox items; deletions persist through Store while read and
        // clicked flags are not updated by the mark calls above.
        Store.removeInbox(context, account.phone, id)
    }

    // ---- Connections ----

    override fun connections(account: Account): List<Connection> {
        latency(200, 450)
        // Only approved logins become connections, one per domain; distinctBy keeps the first
        // event Store returns for each domain. The domain is used both as the connection id and as
        // its domain.
        return Store.logins(context, account.phone)
            .filter(LoginEvent::approved)
            .distinctBy(LoginEvent::domain)
            .map { login ->
                Connection(
                    login.domain,
                    login.siteName,
                    login.domain,
                    notifications = prefs.getBoolean("notify_${account.phone}_${login.domain}", true),
                    promotions = prefs.getBoolean("promo_${account.phone}_${login.domain}", false),
                )
            }
    }

    override fun setConnectionNotifications(
        account: Account, connection: Connection, notifications: Boolean?, promotions: Boolean?,
    ): Connection {
        latency(200, 400)
        // Kotlin's scope apply runs the puts on the editor, and the trailing apply() is the
        // editor's asynchronous write. A null argument writes nothing and the returned copy keeps
        // the connection's current value for it.
        prefs.edit().apply {
            notifications?.let { putBoolean("notify_${account.phone}_${connection.domain}", it) }
            promotions?.let { putBoolean("promo_${account.phone}_${connection.domain}", it) }
        }.apply()
        return connection.copy(
            notifications = notifications ?: connection.notifications,
            promotions = promotions ?: connection.promotions,
        )
    }

    // ---- Public ----

    override fun banners(): List<Banner> {
        latency(150, 350)
        // Banners come from the app's bundled assets.
        return context.assets.list("banners").orEmpty().sorted().map { name ->
            Banner(id = name, title = name.substringBeforeLast('.'), image = "asset:banners/$name", link = null)
        }
    }

    // ---- Login approval (the client side of receiving a request) ----

    private val sites = listOf(
        Site("کتاب\u200cفروشی نوا", "navabook.ir"),
        Site("سفرینو", "safarino.ir"),
        Site("مدآرا", "modara.ir"),
        Site("آکادمی پارسه", "parse-academy.ir"),
        Site("داروخانه\u200cی مهر", "mehrdaru.ir"),
        Site("کافه\u200cبازار محلی", "localcafe.ir"),
    )
    private val devices = listOf(
        Triple("Chrome", "Windows", "تهران"),
        Triple("Firefox", "Windows", "تهران"),
        Triple("Safari", "macOS", "اصفهان"),
        Triple("Chrome", "Android", "تهران"),
        Triple("Edge", "Windows", "شیراز"),
    )

    /** Builds a request for a site derived from the scanned code. The available
     *  accounts are the local accounts that already have an approved login on
     *  that site. */
    override fun loginRequest(
        account: Account,
        linkCode: String,
        channel: Channel,
    ): LoginRequest {
        latency(300, 600)
        if (linkCode.isBlank()) throw ApiError("این درخواست ورود معتبر نیست")
        // floorMod keeps the index non-negative for negative hash codes: a hash of -7 gives
        // floorMod(-7, 6) = 5, the last site, so the same code always maps to the same site.
        val site = sites[Math.floorMod(linkCode.hashCode(), sites.size)]
        val (browser, os, city) = when (channel) {
            // The app flow: we are on the user's own phone.
            Channel.APP -> Triple("Chrome", "Android", "همین گوشی")
            else -> devices[Math.floorMod(linkCode.hashCode() / 7, devices.size)]
        }
        val now = System.currentTimeMillis()
        // An account is offered only if Store holds an approved login for it on this exact domain;
        // denied attempts do not count.
        val accounts = Store.accounts(context).filter { acc ->
            // Accounts that already signed in to this site.
            Store.logins(context, acc.phone).any { it.domain == site.domain && it.approved }
        }.map { it.phone }.toSet()
        return LoginRequest(
            id = linkCode, // mock: the scanned code carries the request id
            siteName = site.name,
            domain = site.domain,
            verified = true,
            channel = channel,
            browser = browser,
            os = os,
            city = city,
            ip = "5.${Random.nextInt(100, 250)}.${Random.nextInt(1, 250)}.${Random.nextInt(1, 250)}",
            createdAt = now,
            expiresAt = now + 2 * 60_000,
            claims = listOf(Claim.NAME, Claim.PHONE),
            knownAccounts = accounts,
            linkCode = linkCode,
        )
    }

    override fun answer(account: Account, request: LoginRequest, approve: Boolean) {
        latency(400, 900)
        if (System.currentTimeMillis() > request.expiresAt) {
            throw ApiError("مهلت این درخواست تمام شده؛ دوباره QR را اسکن کنید")
        }
        // The event reuses the request id, and a denial stores no claims, so connections will skip
        // it because it is not approved.
        Store.addLogin(context, account.phone, LoginEvent(
            id = request.id, siteName = request.siteName, domain = request.domain,
            at = System.currentTimeMillis(), approved = approve, channel = request.channel,
            browser = request.browser, os = request.os, city = request.city, ip = request.ip,
            claims = if (approve) request.claims else emptyList(),
        ))
    }

    // ---- Calls ----

    /** The mock has no signaling server, so it returns no ICE servers. */
    override fun iceServers(account: Account): IceConfig = IceConfig(emptyList(), video = VideoLimits(1800, 900))

    /** Deterministically mark roughly a third of the supplied phones as
     *  registered, so the search flow can be exercised offline. */
    override fun registeredContacts(account: Account, phones: List<String>): Set<String> {
        latency(300, 600)
        // About a third of hash values fall in class 0; floorMod avoids negative remainders, and
        // duplicate phones collapse into one set entry.
        return phones.filter { Math.floorMod(it.hashCode(), 3) == 0 }.toSet()
    }

    override fun calls(account: Account): List<CallRecord> {
        latency(200, 400)
        return Store.calls(context, account.phone)
    }

    private data class Site(val name: String, val domain: String)

    // ---- First-run seeding ----

    private fun seed(phone: String) {
        // When another account already exists on the device, this one gets a
        // smaller login history and inbox.
        val hasOtherAccount = Store.accounts(context).any { it.phone != phone }
        if (Store.logins(context, phone).isEmpty()) {
            val now = System.currentTimeMillis()
            // Time offsets are in milliseconds: min is one minute and hour sixty of them.
            val min = 60_000L; val hour = 60 * min
            val base = listOf(
                Triple(0, 12 * min, true), Triple(1, 3 * hour, true), Triple(2, 26 * hour, true),
                Triple(0, 30 * hour, false), Triple(3, 3 * 24 * hour, true),
                Triple(4, 5 * 24 * hour, true), Triple(5, 12 * 24 * hour, true),
                Triple(1, 26 * 24 * hour, true),
            ).let { if (hasOtherAccount) it.filterIndexed { i, _ -> i % 2 == 1 } else it }
            Store.saveLogins(context, phone, base.mapIndexed { i, (siteIdx, ago, ok) ->
                val site = sites[siteIdx]
                val device = devices[i % devices.size]
                LoginEvent(
                    id = "seed-$i", siteName = site.name, domain = site.domain,
                    at = now - ago, approved = ok,
                    channel = if (i % 3 == 1) Channel.APP else Channel.QR,
                    browser = device.first, os = device.second, city = device.third,
                    ip = "5.160.${20 + i}.${100 + i * 7}",
                    claims = if (ok) listOf(Claim.NAME, Claim.PHONE) else emptyList(),
                )
            })
        }
        if (Store.inbox(context, phone).isEmpty()) {
            val now = System.currentTimeMillis()
            val seed = listOf(
                InboxItem("in-1", "کتاب\u200cفروشی نوا", "navabook.ir", "سفارش شما ارسال شد",
                    "سفارش ۴۸۲۱۵ تحویل پست شد و تا دو روز کاری به دستتان می\u200cرسد. کد رهگیری مرسوله در بخش سفارش\u200cهای سایت ثبت شده است.",
                    now - 2 * 3600_000, promo = false, read = false,
                    kind = InboxKind.NOTICE, link = InboxLink("https://navabook.ir/orders/48215", "پیگیری سفارش")),
                InboxItem("in-5", "داروخانه\u200cی مهر", "mehrdaru.ir", "رمز حساب شما تغییر کرد",
                    "اگر این تغییر کار شما نبوده، همین حالا از بخش امنیت سایت همه\u200cی نشست\u200cها را ببندید.",
                    now - 26 * 3600_000, promo = false, read = false, kind = InboxKind.SECURITY),
                InboxItem("in-3", "مدآرا", "modara.ir", "تخفیف ویژه\u200cی پاییز",
                    "تا پایان هفته روی کالکشن پاییزه ۲۰٪ تخفیف دارید.",
                    now - 50 * 3600_000, promo = true, read = true, kind = InboxKind.PROMO,
                    link = InboxLink("https://modara.ir/autumn", "دیدن کالکشن"),
                    coupon = Coupon("AUTUMN20", "تا سقف ۵۰۰ هزار تومان", now + 120 * 3600_000)),
                InboxItem("in-4", "آکادمی پارسه", "parse-academy.ir", "کلاس فردا ساعت ۱۰ شروع می\u200cشود",
                    "لینک ورود به کلاس در پنل کاربری شماست.",
                    now - 80 * 3600_000, promo = false, read = false, kind = InboxKind.REMINDER),
            )
            // Like logins above, an additional account gets only part of the inbox.
            Store.saveInbox(context, phone, if (hasOtherAccount) seed.drop(3) else seed)
        }
    }

    companion object {
        /** The fixed test OTP accepted by this mock. */
        const val CODE = "11111"
    }

    private fun checkPhone(phone: String) {
        // Exactly 11 digits starting with 09: "09123456789" passes, while "+989123456789" or a
        // 10-digit number throws ApiError.
        if (!Regex("^09\\d{9}$").matches(phone)) throw ApiError("شماره موبایل معتبر نیست")
    }

    private fun checkCode(code: String) {
        // Comparison is exact, so surrounding spaces or any code other than CODE throw ApiError.
        if (code != CODE) throw ApiError("کد وارد شده درست نیست")
    }
}
