/*
 * Sets up process-wide services when the app starts and handles every way an account's session can
 * end. On start it initializes the API client, notification channels and call handling, then
 * registers lifecycle trackers for the app lock and realtime presence. It starts the realtime
 * service only for a signed-in user who has background permission. The session functions remove
 * one account by token or by phone, and wipe local state once no account is left. A full wipe
 * caused by server revocation leaves the ended phone in a private preference that takeEndedNotice
 * reads once.
 */
package ir.zentelin.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import ir.zentelin.app.auth.AuthActivity
import ir.zentelin.app.calendar.CalendarReminders
import ir.zentelin.app.calendar.CalendarStore
import ir.zentelin.app.call.CallManager
import ir.zentelin.app.call.CallNotifier
import ir.zentelin.app.contacts.Contacts
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.meetings.MeetingStore
import ir.zentelin.app.permissions.Permissions
import ir.zentelin.app.service.Notifier
import ir.zentelin.app.service.RealtimeService
import ir.zentelin.app.util.Fa

class ZentelinApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val app = this
        Api.init(app)
        Notifier.ensureChannels(app)
        CallNotifier.ensureChannels(app)
        CalendarReminders.ensureChannel(app)
        CallManager.init(app)
        registerActivityLifecycleCallbacks(AppLock.Tracker())
        registerActivityLifecycleCallbacks(RealtimeService.Presence())
        // اگر کاربر وارد است و اجازهٔ کار در پس‌زمینه هست، سرویس زنده را همراه پروسه راه بینداز.
        if (Store.signedIn(app) && Permissions.background(app)) RealtimeService.start(app)
    }

    companion object {
        private const val NOTICE_PREFS = "zentelin_notice"
        private const val NOTICE_KEY = "session_ended"

        /**
         * نشست یک شماره از بیرون پایان یافت (توکنش روی سرور باطل شد). فقط همان
         * شماره برداشته می‌شود. اگر شمارهٔ دیگری ماند، توستی نشان داده می‌شود؛
         * وگرنه شماره در نشانگر ذخیره می‌شود تا با [takeEndedNotice] خوانده شود
         * و همه‌چیز پاک می‌شود.
         */
        fun sessionEnded(context: Context, token: String) {
            val app = context.applicationContext
            // An unknown or already removed token returns with no effect, so repeated reports of
            // the same revoked token do nothing after the first.
            val ended = Store.accounts(app).firstOrNull { it.token == token } ?: return
            // The returned value is used as the number of accounts still stored after this one is
            // removed.
            val remaining = Store.removeAccount(app, ended.phone)
            // The toast and the activity start are posted to the main looper, so this method can
            // be called from any thread.
            val main = Handler(Looper.getMainLooper())

            // هنوز شماره‌ای هست: فقط به کاربر خبر بده.
            if (remaining > 0) {
                main.post {
                    Toast.makeText(
                        app,
                        "شماره‌ی ${Fa.phone(ended.phone)} روی دستگاه دیگری وارد شد و از این گوشی خارج شد.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                return
            }

            // هیچ شماره‌ای نماند: نشانگر را بگذار و همه‌چیز را پاک کن.
            app.getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE)
                .edit().putString(NOTICE_KEY, ended.phone).apply()
            // This path sends no logout request; like signOutAll it clears Contacts, CalendarStore
            // and MeetingStore.
            RealtimeService.stop(app)
            app.getSystemService(NotificationManager::class.java)?.cancelAll()
            Store.clear(app)
            Contacts.clear(app)
            CalendarStore.clear(app)
            MeetingStore.clear()
            AppLock.reset(app)
            // اگر اپ جلوی چشم است، به صفحهٔ ورود برگرد.
            if (AppLock.foreground) {
                main.post {
                    app.startActivity(
                        Intent(app, AuthActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }

        /** نشانگر را می‌خواند و پاک می‌کند. */
        fun takeEndedNotice(context: Context): String? {
            val prefs = context.applicationContext
                .getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE)
            // Reading the key also removes it, so a given ended session is reported at most once;
            // with no notice stored, the result is null.
            val phone = prefs.getString(NOTICE_KEY, null) ?: return null
            prefs.edit().remove(NOTICE_KEY).apply()
            return phone
        }

        /**
         * خروج از *فقط همین* شماره: توکنش روی سرور باطل می‌شود و محلی هم
         * برداشته می‌شود. اگر شمارهٔ دیگری ماند `true`؛ وگرنه [signOutAll]
         * همه‌چیز را پاک کرده و `false`.
         */
        fun signOut(activity: Activity, phone: String): Boolean {
            val app = activity.applicationContext
            // If no account is stored for this phone, no server call is made, but removeAccount
            // below still runs.
            Store.account(app, phone)?.let { account ->
                val flush = Store.readPending(app, phone) != null
                Async.background {
                    // A markAllRead failure is swallowed so that logout is still attempted; a
                    // logout failure is not caught here.
                    if (flush) runCatching { Api.client.markAllRead(account) }
                    Api.client.logout(account.token)
                }
            }
            // Local removal happens at once and does not wait for the background server calls.
            val remaining = Store.removeAccount(app, phone)
            if (remaining > 0) return true
            // When the last phone is signed out, remaining is 0, and Store.accounts is already
            // empty inside signOutAll, so that account's logout is not sent a second time.
            signOutAll(activity)
            return false
        }

        /**
         * خروج کامل: همهٔ شماره‌ها از سرور بیرون می‌روند، اعلان‌ها و داده‌های
         * محلی پاک می‌شوند، ارتباط زنده می‌ایستد و صفحهٔ ورود باز می‌شود.
         */
        fun signOutAll(activity: Activity) {
            val app = activity.applicationContext

            // Each account's pending flag is read now, before Store.clear below wipes the data it
            // depends on.
            Store.accounts(app).forEach { account ->
                val flush = Store.readPending(app, account.phone) != null
                Async.background {
                    // شکستِ علامت‌زدنِ خوانده‌ها نباید جلوی خروج از سرور را بگیرد.
                    if (flush) runCatching { Api.client.markAllRead(account) }
                    Api.client.logout(account.token)
                }
            }

            RealtimeService.stop(app)
            app.getSystemService(NotificationManager::class.java)?.cancelAll()
            Store.clear(app)
            Contacts.clear(app)
            CalendarStore.clear(app)
            MeetingStore.clear()
            AppLock.reset(app)
            // CLEAR_TASK together with NEW_TASK replaces the whole task with AuthActivity, so Back
            // cannot return to signed-in screens.
            activity.startActivity(
                Intent(activity, AuthActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
