package ir.zentelin.app.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import ir.zentelin.app.BuildConfig
import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.approve.ApproveActivity
import ir.zentelin.app.calendar.CalendarStore
import ir.zentelin.app.call.CallManager
import ir.zentelin.app.call.CallNotifier
import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.ApiError
import ir.zentelin.app.data.Channel
import ir.zentelin.app.data.Coupon
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.HttpBackend
import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.InboxKind
import ir.zentelin.app.data.InboxLink
import ir.zentelin.app.data.ReadSync
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.permissions.Permissions
import ir.zentelin.app.ws.WebSocketClient
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that keeps one signalling WebSocket per signed-in
 * account and surfaces login requests and inbox messages: in-app while the
 * app is in the foreground, as notifications otherwise.
 */
class RealtimeService : Service() {

    interface Listener {
        fun onConnected(connected: Boolean)
        fun onLoginRequest(requestId: String, channel: Channel, siteName: String, phone: String? = null)
        /** New inbox rows for [account]. */
        fun onMessages(account: Account, items: List<InboxItem>)
    }

    @Volatile private var connected = false
    private var transport: Transport? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        CallManager.init(this)
        goForeground(false)
    }

    // An active call outranks the idle presence notification; a call with
    // microphone permission also claims the microphone type.
    private fun goForeground(connected: Boolean) {
        val call = CallManager.state.takeIf { it.inCall }
        val notification = if (call != null) CallNotifier.ongoing(this, call)
        else Notifier.serviceNotification(this, connected)
        var type = 0
        val mic = call != null && checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (call != null && CallManager.projecting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            }
        }
        if (Build.VERSION.SDK_INT >= 34) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            if (mic) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else if (Build.VERSION.SDK_INT >= 30 && mic) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type != 0) {
                startForeground(Notifier.SERVICE_ID, notification, type)
            } else {
                startForeground(Notifier.SERVICE_ID, notification)
            }
        } catch (e: Exception) {
            // The typed claim was refused: fall back to a plainer one.
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(
                        Notifier.SERVICE_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    startForeground(Notifier.SERVICE_ID, notification)
                }
            } catch (_: Exception) {}
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-assert on every start: a service started via
        // startForegroundService() owes a startForeground() within seconds.
        goForeground(connected)

        if (!Store.signedIn(this)) { stopSelf(); return START_NOT_STICKY }
        if (transport == null) {
            transport = (if (BuildConfig.MOCK) MockTransport(this) else LiveTransport(this))
                .also { it.start(listener) }
            Events.listen(accountListener)
            registerNetwork()
        }
        when (intent?.action) {
            ACTION_SIMULATE_LOGIN -> (transport as? MockTransport)?.login(listener)
            ACTION_SIMULATE_MESSAGE -> (transport as? MockTransport)?.message(listener)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        if (instance === this) instance = null
        networkCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        }
        networkCallback = null
        Events.unlisten(accountListener)
        transport?.stop()
        transport = null
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Passes default-network changes on to the transport. */
    private fun registerNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { transport?.networkChanged(true) }
            override fun onLost(network: Network) { transport?.networkChanged(false) }
        }
        try {
            getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (_: Exception) {}
    }

    // -- presence -----------------------------------------------------------

    private val main = Handler(Looper.getMainLooper())
    private val shownLogins = LinkedHashMap<String, Long>()

    private fun deliverLoginRequest(
        requestId: String, channel: Channel, siteName: String, phone: String?,
    ) {
        val now = System.currentTimeMillis()
        shownLogins.entries.removeAll { now - it.value > 600_000 }
        if (shownLogins.containsKey(requestId)) return
        shownLogins[requestId] = now
        if (AppLock.foreground) {
            startActivity(
                ApproveActivity.intent(this, requestId, channel, phone)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } else {
            Notifier.loginRequest(this, requestId, channel, siteName, phone)
        }
    }

    private fun deliverMessages(account: Account, items: List<InboxItem>) {
        // Rows for an account that is no longer signed in are dropped.
        if (!Store.hasAccount(this, account.phone)) return
        Store.addInbox(this, account.phone, items)
        if (AppLock.foreground) return
        // Only recent unread messages raise a notification.
        val cutoff = System.currentTimeMillis() - LiveTransport.NOTIFY_MAX_AGE_MS
        items.filter { !it.read && it.at >= cutoff }
            .forEach { Notifier.message(this, account.phone, it) }
    }

    private val accountListener: (String) -> Unit = {
        if (it == "account") transport?.accountsChanged()
    }

    private val listener = object : Listener {
        override fun onConnected(connected: Boolean) {
            // Idempotent: only a change of state refreshes the notification.
            main.post {
                if (this@RealtimeService.connected == connected) return@post
                this@RealtimeService.connected = connected
                goForeground(connected)
            }
        }

        override fun onLoginRequest(
            requestId: String, channel: Channel, siteName: String, phone: String?,
        ) {
            main.post { deliverLoginRequest(requestId, channel, siteName, phone) }
        }

        override fun onMessages(account: Account, items: List<InboxItem>) {
            main.post { deliverMessages(account, items) }
        }
    }

    interface Transport {
        fun start(listener: Listener)
        fun stop()
        /** Signed-in accounts changed; a live transport diffs its sockets. */
        fun accountsChanged() {}
        /** Default network changed (true) or vanished (false). */
        fun networkChanged(available: Boolean) {}
    }

    // -- live backend: one signalling socket per signed-in desktop ---------

    class LiveTransport(context: Context) : Transport {
        // Written on the main thread, read by the worker threads.
        @Volatile private var listener: Listener? = null
        private val app = context.applicationContext
        private val http = HttpBackend(app)

        /** One connection per account — one identity, one token, one socket. */
        private val workers = ConcurrentHashMap<String, Worker>()
        private val open = AtomicInteger(0)

        /** Send a text frame over that account's signalling socket. Returns
         *  false when the account has no open socket. */
        fun send(phone: String, text: String): Boolean =
            workers[phone]?.send(text) ?: false

        /** Drop the account's socket and wake its worker so it redials now
         *  instead of waiting out the backoff. */
        fun kick(phone: String) {
            workers[phone]?.let { it.drop(); it.nudge() }
        }

        override fun start(listener: Listener) {
            this.listener = listener
            accountsChanged()
        }

        override fun stop() {
            listener = null
            workers.values.forEach { it.cancel() }
            workers.clear()
        }

        /** Adding/removing/replacing accounts mustn't cost the ones that are fine. */
        @Synchronized override fun accountsChanged() {
            val current = Store.accounts(app).associateBy { it.phone }
            workers.entries.removeAll { (phone, worker) ->
                val replaced = current[phone]?.token != worker.account.token
                if (replaced) worker.cancel()        // reconnect with the fresh token
                replaced
            }
            for ((phone, account) in current) {
                if (!workers.containsKey(phone)) {
                    workers[phone] = Worker(account).also { it.start() }
                }
            }
        }

        /** The default network changed: redial when it is back, close the
         *  sockets when it is gone. */
        override fun networkChanged(available: Boolean) {
            for (worker in workers.values) {
                if (available) worker.nudge() else worker.drop()
            }
        }

        fun setOpen(delta: Int) {
            listener?.onConnected(open.addAndGet(delta) > 0)
        }

        /** One account. Owns its own socket, cursor, and backoff — nothing is
         *  shared between accounts. */
        inner class Worker(val account: Account) :
            Thread("zentelin-ws-${account.phone.takeLast(4)}") {

            init { isDaemon = true }

            @Volatile private var running = true
            @Volatile private var client: WebSocketClient? = null
            private val wakeup = Object()
            private var wakeRequested = false

            /** Send one text frame over this account's open signalling socket.
             *  False while the socket is down. */
            fun send(text: String): Boolean {
                val ws = client?.takeIf { it.isOpen } ?: return false
                return ws.sendText(text)
            }

            fun cancel() {
                running = false
                client?.close(1001, "stopped")
                nudge()
            }

            /** Don't wait out the backoff. */
            fun nudge() {
                synchronized(wakeup) { wakeRequested = true; wakeup.notifyAll() }
            }

            /** The default network is gone: close the socket now rather than
             *  discovering the corpse through an unanswered ping. */
            fun drop() { client?.close(1001, "network lost") }

            private fun sleepUnlessWoken(ms: Long) = synchronized(wakeup) {
                if (!wakeRequested) {
                    try { wakeup.wait(ms) } catch (_: InterruptedException) {}
                }
                wakeRequested = false
            }

            override fun run() {
                var attempt = 0
                while (running) {
                    try {
                        // Without a cursor, sync the inbox over HTTP before
                        // opening the socket.
                        if (Store.cursor(app, account.phone) == null) {
                            runCatching { ReadSync.flush(app, account) }
                            val page = Api.client.inbox(account)
                            Store.mergeInbox(app, account.phone, page.items, page.next != null)
                            Store.saveCursor(app, account.phone, page.cursor ?: "0")
                            continue
                        }
                        var connectedAt = 0L
                        // Try the announced direct address first, with a short
                        // timeout.
                        val direct = directUri()
                        if (direct != null) {
                            try {
                                connectedAt = connect(direct, timeoutMs = DIRECT_TIMEOUT_MS)
                            } catch (e: WebSocketClient.HandshakeException) {
                                // Auth failures are final; anything else falls
                                // back to the relay.
                                if (e.status == 401 || e.status == 403) throw e
                            } catch (_: Exception) {}
                            directFailed(connectedAt == 0L)
                        }
                        // Fall back to the relay.
                        if (connectedAt == 0L && running) {
                            connectedAt = connect(wsUri(), timeoutMs = 15_000)
                        }
                        if (!running) return
                        // A connection that stayed up long enough resets the
                        // backoff.
                        attempt = if (connectedAt > 0 &&
                            System.currentTimeMillis() - connectedAt >= STABLE_MS
                        ) 0 else attempt + 1
                    } catch (e: WebSocketClient.HandshakeException) {
                        if (e.status == 401) ZentelinApp.sessionEnded(app, account.token)
                        if (e.status == 401 || e.status == 403) return
                        attempt += 1
                    } catch (e: ApiError) {
                        if (e.status == 401) return
                        attempt += 1
                    } catch (_: InterruptedException) {
                        return
                    } catch (_: Throwable) {
                        // Anything else is retried with backoff.
                        attempt += 1
                    }
                    if (!running) return
                    // Even after a stable connection, wait briefly before
                    // reconnecting.
                    if (attempt == 0) {
                        sleepUnlessWoken(500)
                        continue
                    }
                    val base = minOf(MAX_BACKOFF, 1_000L shl minOf(attempt, 6))
                    sleepUnlessWoken(base + (base * 0.25 * (ThreadLocalRandom.current().nextDouble() * 2 - 1)).toLong())
                }
            }

            /** One connect→serve→close cycle at [uri]. Returns when the socket
             *  settles: the time it opened, or 0 if it never did. */
            private fun connect(uri: URI, timeoutMs: Int): Long {
                var connectedAt = 0L
                val ws = WebSocketClient(
                    uri,
                    mapOf(
                        "Authorization" to "Bearer ${account.token}",
                        "User-Agent" to "ZentelinApp/0.1.42",
                    ),
                    object : WebSocketClient.Listener {
                        override fun onOpen(client: WebSocketClient) {
                            connectedAt = System.currentTimeMillis()
                            setOpen(+1)
                            client.sendText(
                                JSONObject()
                                    .put("type", "hello")
                                    .put("last_seq", lastSeq())
                                    .put("app_version", "0.1.42")
                                    // Capabilities this app supports.
                                    .put("caps", JSONArray().put("call"))
                                    .toString(),
                            )
                        }

                        override fun onText(client: WebSocketClient, text: String) {
                            handle(text)
                        }

                        override fun onClosed(code: Int, reason: String) {}
                    },
                    timeoutMs,
                )
                client = ws
                try {
                    ws.run()          // blocks for the whole socket lifetime
                } finally {
                    client = null
                    if (connectedAt > 0L) setOpen(-1)
                }
                return connectedAt
            }

            /** Direct address announced by the server, skipped for a while
             *  after it failed. */
            private val signalPrefs =
                app.getSharedPreferences("zentelin_signal", Context.MODE_PRIVATE)

            private fun directUri(): URI? {
                val host = signalPrefs.getString("direct", null) ?: return null
                if (System.currentTimeMillis() -
                    signalPrefs.getLong("direct_failed", 0) < DIRECT_BACKOFF_MS
                ) return null
                return runCatching { URI("$host/api/app/ws") }.getOrNull()
                    ?.takeIf { it.scheme == wsUri().scheme }
            }

            private fun directAnnounced(host: String?) {
                val value = host?.takeIf { it.startsWith(wsUri().scheme + "://") }
                if (value != signalPrefs.getString("direct", null)) {
                    signalPrefs.edit()
                        .putString("direct", value)
                        .apply()
                }
            }

            private fun directFailed(failed: Boolean) {
                if (failed) {
                    signalPrefs.edit().putLong("direct_failed", System.currentTimeMillis()).apply()
                } else if (signalPrefs.contains("direct_failed")) {
                    signalPrefs.edit().remove("direct_failed").apply()
                }
            }

            /** Last event sequence seen for this account, from its stored cursor. */
            fun lastSeq(): Long = Store.cursor(app, account.phone)?.toLongOrNull() ?: 0L

            /** Dispatches one incoming frame by its type. */
            fun handle(text: String) {
                val frame = JSONObject(text)
                when (frame.optString("type")) {
                    "login_request" -> {
                        val code = frame.optString("code").takeUnless { it.isBlank() } ?: return
                        listener?.onLoginRequest(code, Channel.PHONE, frame.optString("site"), account.phone)
                    }
                    "event" -> {
                        // Events already seen are skipped.
                        val seq = frame.optLong("seq", -1L)
                        if (seq <= lastSeq()) return
                        // Keep the CPU awake briefly while the event is handled.
                        (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                            .newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK, "zentelin:message",
                            ).acquire(10_000)
                        if (frame.optString("kind") == "notification") {
                            val items = http.parseMessages(
                                JSONArray().put(frame.getJSONObject("data")),
                            )
                            if (items.isNotEmpty()) listener?.onMessages(account, items)
                        }
                        // The cursor advances after delivery.
                        Store.saveCursor(app, account.phone, seq.toString())
                    }
                    "welcome" -> {
                        val latest = frame.optLong("latest_seq", 0L)
                        if (latest < lastSeq()) {
                            Store.saveCursor(app, account.phone, latest.toString())
                        }
                        // The server may announce, or withdraw, a direct address.
                        if (frame.has("direct")) directAnnounced(
                            frame.optString("direct").takeUnless { frame.isNull("direct") },
                        )
                        CalendarStore.syncAsync(app)
                        MeetingStore.syncAsync(app)
                    }
                    // Call signalling frames go to the call manager.
                    "sync", "hangup", "ringing", "answer", "unavailable",
                    "preanswer", "missed", "ack", "media",
                    "incoming", "ice", "sdp" -> {
                        CallManager.onSignal(account, frame)
                    }
                    // The server revoked this account's session.
                    "revoked" -> { running = false; ZentelinApp.sessionEnded(app, account.token) }
                    // Calendar and meeting changes trigger a sync.
                    "calendar" -> CalendarStore.syncAsync(app, true)
                    "meeting" -> MeetingStore.syncAsync(app, true)
                }
            }
        }

        companion object {
            const val MAX_BACKOFF = 60_000L

            /** Maximum age of an unread message that still raises a
             *  notification. */
            const val NOTIFY_MAX_AGE_MS = 15 * 60_000L

            /** A connection that stayed up this long resets the backoff. */
            const val STABLE_MS = 60_000L

            /** How long the direct address is skipped after it failed. */
            const val DIRECT_BACKOFF_MS = 10 * 60_000L

            /** Connect timeout for the direct address. */
            const val DIRECT_TIMEOUT_MS = 4_000

            /** The relay socket's address: API_BASE_URL with wss:// for https, ws:// for http. */
            fun wsUri(apiBase: String = BuildConfig.API_BASE_URL): URI {
                var base = apiBase.trimEnd('/')
                base = when {
                    base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
                    base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
                    else -> base
                }
                return URI("$base/api/app/ws")
            }
        }
    }

    // -- mock backend ------------------------------------------------------

    private class MockTransport(context: Context) : Transport {
        private val app = context.applicationContext
        private val main = Handler(Looper.getMainLooper())
        private val sites = listOf("کتاب‌فروشی نوا", "", "", "آکادمی پارسه", "داروخانه‌ی مهر")

        override fun start(listener: Listener) {
            main.postDelayed({ listener.onConnected(true) }, 600)
        }

        override fun stop() {
            main.removeCallbacksAndMessages(null)
        }

        fun login(listener: Listener) {
            val requestId = "mock-${UUID.randomUUID().toString().take(8)}"
            main.postDelayed({
                listener.onLoginRequest(
                    requestId = requestId,
                    channel = Channel.APP,
                    siteName = sites.random(),
                )
            }, 1200)
        }

        fun message(listener: Listener) {
            // Targets a real signed-in account so the item survives the
            // arrival-time account check, same as the real path.
            val account = Store.accounts(app).randomOrNull() ?: return
            val randomId = UUID.randomUUID().toString().take(8)
            val now = System.currentTimeMillis()
            val mock =
                if (Math.random() < 0.5) {
                    InboxItem(
                        "msg-$randomId",
                        "کتاب‌فروشی نوا",
                        "shop-one.example",
                        "وضعیت سفارش شما تغییر کرد",
                        "سفارش شما آماده‌ی ارسال است و به‌زودی تحویل پست می‌شود.",
                        now,
                        false,
                        false,
                        InboxKind.NOTICE,
                        InboxLink("https://shop-one.example/orders", "پیگیری سفارش"),
                    )
                } else {
                    InboxItem(
                        "msg-$randomId",
                        "",
                        "travel-one.example",
                        "۱۵٪ تخفیف سفرهای آخر هفته",
                        "برای بلیت‌های پنج‌شنبه و جمعه، فقط تا فردا شب.",
                        now,
                        true,
                        false,
                        InboxKind.PROMO,
                        InboxLink("https://travel-one.example/weekend", "رزرو بلیت"),
                        Coupon(
                            "WEEKEND15",
                            "تا سقف ۳۰۰ هزار تومان",
                            now + 2 * 86_400_000,
                        ),
                    )
                }
            main.postDelayed({ listener.onMessages(account, listOf(mock)) }, 1200)
        }
    }

    companion object {
        private const val ACTION_SIMULATE_LOGIN = "ir.zentelin.app.SIMULATE_LOGIN"
        private const val ACTION_SIMULATE_MESSAGE = "ir.zentelin.app.SIMULATE_MESSAGE"

        @Volatile private var instance: RealtimeService? = null

        /**
         * Send one signalling frame for [phone] over that account's live
         * socket. Returns true when it was sent, false when there is no open
         * socket for it.
         */
        fun signal(context: Context, phone: String, message: JSONObject): Boolean {
            val service = instance
            if (service == null) {
                // Start the service so a later frame has a socket to ride,
                // and report failure for this one.
                start(context)
                return false
            }
            val transport = service.transport as? LiveTransport
            return transport?.send(phone, message.toString()) == true
        }

        /** Drop and immediately redial this account's socket instead of
         *  waiting for the backoff. */
        fun kick(phone: String) {
            (instance?.transport as? LiveTransport)?.kick(phone)
        }

        /** Re-claims the foreground type, e.g. once screen capture is live.
         *  False when the service isn't running. */
        fun projection(): Boolean {
            val service = instance ?: return false
            service.goForeground(service.connected)
            return true
        }

        /** A call state changed: refresh the foreground notification and type,
         *  or start the service if a call is up and it isn't running. */
        fun callChanged(context: Context) {
            val service = instance
            if (service == null) {
                if (CallManager.state.inCall) start(context)
                return
            }
            service.main.post { service.goForeground(service.connected) }
        }

        fun start(context: Context, action: String? = null) {
            val intent = Intent(context, RealtimeService::class.java).setAction(action)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Exception) {
                // The start may be refused from the background; ignored.
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimeService::class.java))
        }

        /** Simulated events; they only take effect with the mock transport. */
        fun simulateLogin(context: Context) = start(context, ACTION_SIMULATE_LOGIN)

        fun simulateMessage(context: Context) = start(context, ACTION_SIMULATE_MESSAGE)
    }

    /**
     * Starts the service when the first activity starts and stops it when the
     * last one stops, unless background use is allowed or a call is busy.
     */
    class Presence : Application.ActivityLifecycleCallbacks {
        private var started = 0
        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0 && Store.signedIn(activity)) start(activity.applicationContext)
        }
        override fun onActivityStopped(activity: Activity) {
            started = (started - 1).coerceAtLeast(0)
            // A config change stops and immediately re-creates the activity.
            val rotation = activity.isChangingConfigurations
            if (started == 0 && !rotation &&
                !Permissions.background(activity) &&
                // Keep the service while a call is busy.
                !CallManager.state.busy
            ) stop(activity.applicationContext)
        }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
