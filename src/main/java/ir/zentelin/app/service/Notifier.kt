/*
 * Builds and posts the app's notifications on four channels: a persistent connection notice that
 * is handed back to the caller, login requests from sites, and inbox messages split into a regular
 * channel and a promotional one. loginRequest and message first check the runtime permission, then
 * call ensureChannels, then shape a Notification.Builder from builder(). On Android 8+ builder()
 * picks the channel; below that it falls back to priorities. Each row is addressed by a tag plus a
 * hashed id, so login rows and message rows use separate id spaces and posting the same item again
 * replaces its row. Taps go through pending(), while the coupon button sends a broadcast to
 * MessageActionReceiver.
 */
package ir.zentelin.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import ir.zentelin.app.R
import ir.zentelin.app.approve.ApproveActivity
import ir.zentelin.app.data.Channel
import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.main.MainActivity

/**
 * Every notification this app shows.
 *
 * Four channels:
 *   • CHANNEL_SERVICE        — the persistent, silent notification of the live connection.
 *   • CHANNEL_LOGIN          — a site asked for a login. High importance.
 *   • CHANNEL_MESSAGE        — site messages. High, but SILENT here: the sound is
 *                              played by MessageAlert instead.
 *   • CHANNEL_PROMO          — ads and discounts. Lower importance.
 *
 * Each inbox message is posted under MESSAGE_TAG with an id built from the account and
 * the message id.
 */
object Notifier {

    /**
     * The system stores channels by these id strings, so a new id makes a new channel and the old
     * ones must be deleted in ensureChannels.
     */
    const val CHANNEL_SERVICE = "fg_service_live"
    const val CHANNEL_LOGIN = "fg_login_request"
    const val CHANNEL_MESSAGE = "fg_site_inbox"
    const val CHANNEL_PROMO = "fg_promo"
    const val SERVICE_ID = 1001

    private const val MESSAGE_TAG = "message"

    /**
     * These ids are deleted on every ensureChannels call, so no stale channel stays listed next to
     * CHANNEL_SERVICE or CHANNEL_MESSAGE.
     */
    private const val CHANNEL_SERVICE_OLD = "fg_service"
    private val CHANNEL_MESSAGE_OLD = listOf("fg_messages", "fg_site_messages")

    /** Accent color for the small icon, except on message and promo notifications. */
    private val BRAND = Color.parseColor("#2A4BDB")

    fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26; below that, builder() turns each channel id into a
        // priority instead.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        // Channels are created, never updated, so the old one has to go or the user sees two.
        nm.deleteNotificationChannel(CHANNEL_SERVICE_OLD)
        CHANNEL_MESSAGE_OLD.forEach(nm::deleteNotificationChannel)

        // Creating a channel whose id already exists changes only its name and description, not
        // its importance or sound, so calling this before every post is cheap and keeps the user's
        // own channel settings.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_SERVICE, "اتصال فینگت", NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "اعلان ثابت و بی‌صدا؛ تا پیام‌ها و درخواست‌های ورود همان لحظه برسند"
                    setShowBadge(false)
                },

                NotificationChannel(
                    CHANNEL_LOGIN, "درخواست ورود", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "سایتی می‌خواهد با حساب فینگت شما وارد شود"
                    enableVibration(true)
                },

                // Silent on purpose. MessageAlert plays the sound for non-promo messages.
                NotificationChannel(
                    CHANNEL_MESSAGE, "پیام سایت‌ها", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    setSound(null, null)
                    enableVibration(false)
                    description = "سفارش، وضعیت خرید و اطلاع‌رسانی سایت‌هایی که به آن‌ها وصل شده‌اید"
                },

                NotificationChannel(
                    CHANNEL_PROMO, "پیشنهادها و تخفیف‌ها", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "پیام‌های تبلیغاتی سایت‌هایی که اجازه داده‌اید"
                },
            )
        )
    }

    // ---- Posting ---------------------------------------------------------------------

    private fun builder(ctx: Context, channel: String): Notification.Builder {
        // On Android 8+ the channel id decides importance and sound; below that the same string
        // only selects the priority and defaults in the when block.
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, channel)
        else Notification.Builder(ctx).apply {
            // Pre-channel ordering, best-effort:
            when (channel) {
                // Login rows get every default (sound, vibration, lights), so on old versions they
                // act like the high-importance channel.
                CHANNEL_LOGIN -> {
                    setPriority(Notification.PRIORITY_HIGH); setDefaults(Notification.DEFAULT_ALL)
                }

                // Messages get high priority but no defaults, so they stay silent like their
                // channel and rely on MessageAlert for sound.
                CHANNEL_MESSAGE -> setPriority(Notification.PRIORITY_HIGH)
                CHANNEL_PROMO -> setPriority(Notification.PRIORITY_LOW)
                CHANNEL_SERVICE -> setPriority(Notification.PRIORITY_MIN)
                else -> setDefaults(Notification.DEFAULT_ALL)
            }
        }
        b.setSmallIcon(R.drawable.ic_stat_zentelin)
        // Message and promo rows keep the system's default tint on the small icon, and every other
        // channel gets BRAND.
        if (channel != CHANNEL_MESSAGE && channel != CHANNEL_PROMO) b.setColor(BRAND)
        return b
    }

    /** POST_NOTIFICATIONS is a runtime permission on 13+. */
    private fun allowed(ctx: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * NEW_TASK is added to the passed Intent itself. With FLAG_UPDATE_CURRENT, a later call with
     * the same request code and an equal intent replaces the extras of the existing PendingIntent,
     * so reposting a row refreshes its target.
     */
    private fun pending(ctx: Context, requestCode: Int, intent: Intent) =
        PendingIntent.getActivity(
            ctx, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    // ---- The persistent one ----------------------------------------------------------

    fun serviceNotification(ctx: Context, connected: Boolean): Notification {
        // The notice is returned without being posted and without a permission check. Channels are
        // ensured first so that CHANNEL_SERVICE exists when the caller shows it.
        ensureChannels(ctx)
        return builder(ctx, CHANNEL_SERVICE)
            .setContentTitle(if (connected) "فینگت وصل است" else "در حال اتصال به فینگت…")
            .setContentText("پیام‌ها و درخواست‌های ورود همان لحظه می‌رسند")
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(pending(ctx, 0, Intent(ctx, MainActivity::class.java)))
            .build()
    }

    // ---- A site wants in -------------------------------------------------------------

    fun loginRequest(ctx: Context, requestId: String, channel: Channel, siteName: String, phone: String? = null) {
        // Without POST_NOTIFICATIONS on 13+, the request is dropped with no row, and nothing is
        // queued for later.
        if (!allowed(ctx)) return
        ensureChannels(ctx)

        // requestId.hashCode() serves as both the PendingIntent request code and the notification
        // id, so each pending request gets its own row and tap target unless two hashes collide.
        val pi = pending(ctx, requestId.hashCode(), ApproveActivity.intent(ctx, requestId, channel, phone))

        val notification = builder(ctx, CHANNEL_LOGIN)
            .setContentTitle("درخواست ورود به $siteName")
            .setContentText("برای تأیید یا رد، بزنید")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .apply {
                // An unanswered request disappears after two minutes.
                if (Build.VERSION.SDK_INT >= 26) setTimeoutAfter(120_000)
            }
            .build()

        // The row is posted under LOGIN_TAG, so a hash that equals a message id cannot overwrite a
        // message row.
        ctx.getSystemService(NotificationManager::class.java)
            ?.notify(LOGIN_TAG, requestId.hashCode(), notification)
    }

    /**
     * Paired with requestId.hashCode(), this tag addresses a login row in both loginRequest and
     * cancelLoginRequest.
     */
    private const val LOGIN_TAG = "login"

    /**
     * Rebuilds the same tag and id as loginRequest. Cancelling a row that is already gone or was
     * never posted does nothing.
     */
    fun cancelLoginRequest(ctx: Context, requestId: String) {
        ctx.getSystemService(NotificationManager::class.java)
            ?.cancel(LOGIN_TAG, requestId.hashCode())
    }

    // ---- The notification center -----------------------------------------------------

    /**
     * Posts one inbox message. The notification id comes from the account and the message
     * id, so delivering the same message again updates its existing row.
     */
    fun message(ctx: Context, phone: String, item: InboxItem) {
        // Promotions have their own channel.
        val channel = if (item.promo) CHANNEL_PROMO else CHANNEL_MESSAGE
        // The channel is chosen before this check, but with no permission nothing is posted and no
        // sound is played.
        if (!allowed(ctx)) return
        ensureChannels(ctx)

        // Keyed by account as well as message id.
        val id = "$phone:${item.id}".hashCode()
        // An expired coupon is treated just like no coupon: its code stays out of the text and it
        // gets no copy button.
        val coupon = item.coupon?.takeUnless { it.expired() }

        // Example: a blank body with a coupon whose code is A1 and note is n gives a collapsed
        // line of the coupon label then A1 · n. A blank body with no usable coupon gives an empty
        // line.
        val lead = item.body.ifBlank {
            // With no body text, show the coupon code instead.
            coupon?.let { "کد تخفیف ${it.code}${it.note?.let { n -> " · $n" } ?: ""}" }.orEmpty()
        }
        // The expanded text always starts with the body. The blank-line separator is added only
        // when text comes before the coupon, so body Hi with coupon A1 gives Hi, an empty line,
        // then the label and A1.
        val expanded = buildString {
            append(item.body)
            if (coupon != null) {
                if (length > 0) append("\n\n")
                append("کد تخفیف: ").append(coupon.code)
                coupon.note?.let { append(" · ").append(it) }
            }
        }

        val title = "${item.siteName} · ${item.title}"

        // The builder stays in a variable because actions are added below, depending on the item,
        // before build().
        val builder = builder(ctx, channel)
            .setContentTitle(title)
            .setContentText(lead)
            .setStyle(Notification.BigTextStyle().bigText(expanded))
            .setAutoCancel(true)

            // Tapping the row opens the notifications screen.
            .setContentIntent(
                pending(
                    ctx,
                    id,
                    MainActivity.notificationsIntent(ctx)
                )
            )

        // A coupon that has not expired gets a copy button.
        coupon?.let {
            // Besides the code, the broadcast carries this row's tag and id, so
            // MessageActionReceiver gets them along with the copy request.
            val copy = Intent(ctx, MessageActionReceiver::class.java)
                .setAction(MessageActionReceiver.ACTION_COPY)
                .putExtra(MessageActionReceiver.EXTRA_CODE, it.code)
                .putExtra(MessageActionReceiver.EXTRA_TAG, MESSAGE_TAG)
                .putExtra(MessageActionReceiver.EXTRA_ID, id)
            // This shares request code id with the content intent, but broadcast and activity
            // PendingIntents are separate kinds, so neither replaces the other.
            val copyIntent = PendingIntent.getBroadcast(
                ctx,
                id,
                copy,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_copy),
                    "کپی کد",
                    copyIntent
                ).build()
            )
        }

        // Only a link that passes MessageActions.safeUri gets a button.
        val link = item.link?.takeIf { MessageActions.safeUri(it.url) != null }
        link?.let {
            val open = OpenLinkActivity.intent(ctx, phone, item.id, it.url, MESSAGE_TAG, id)
            // id + 1 keeps this activity request code apart from the content intent's id. For
            // Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which is still a usable code.
            val openIntent = pending(ctx, id + 1, open)
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_external),
                    it.title,
                    openIntent
                ).build()
            )
        }

        ctx.getSystemService(NotificationManager::class.java)
            ?.notify(MESSAGE_TAG, id, builder.build())

        // Promotions stay quiet; other messages play MessageAlert.
        if (!item.promo) MessageAlert.play(ctx)
    }
}
