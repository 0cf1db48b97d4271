/*
 * Registers a self-managed phone account, asks TelecomManager to create incoming or outgoing calls
 * on it, and drives the current ZentelinConnection from CallManager's call state. attach() makes a
 * connection the single current one and pushes the present state. sync() forwards each later state
 * through apply(), and an ended or idle phase finishes the connection and clears the field. System
 * actions such as answer, reject, disconnect and hold flow the other way, into CallManager.
 * register, incoming and outgoing do nothing below API 26, and sync and setAudioRoute do nothing
 * while no connection is attached.
 */
package ir.zentelin.app.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import ir.zentelin.app.call.CallManager.CallUi
import ir.zentelin.app.call.CallManager.Phase

/**
 * Reports the app's calls to Telecom through a self-managed phone account,
 * so the system treats them as calls for audio focus and routing, and keeps
 * the system's connection state in step with CallManager's phase.
 *
 * Only active on API 26+; below that this is a no-op.
 */
object TelecomBridge {
    private const val TAG = "ZentelinTelecom"
    private const val ACCOUNT_ID = "zentelin-calls"

    /**
     * Volatile, so a connection set by attach() or cleared by apply() or detach() is visible to
     * other threads; null means no call is being reported.
     */
    @Volatile private var connection: ZentelinConnection? = null

    /**
     * Built the same way each time, so registration, incoming calls and placeCall all name one
     * account: the ZentelinConnectionService component plus ACCOUNT_ID.
     */
    private fun handle(ctx: Context) =
        PhoneAccountHandle(
            ComponentName(ctx, ZentelinConnectionService::class.java),
            ACCOUNT_ID,
        )

    /**
     * Null below API 26, which turns register, incoming and outgoing into no-ops.
     */
    private fun telecom(ctx: Context): TelecomManager? =
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            ctx.getSystemService(TelecomManager::class.java)
        } else {
            null
        }

    fun register(ctx: Context) {
        val tm = telecom(ctx) ?: return
        val acct =
            PhoneAccount
                .builder(handle(ctx), "Zentelin")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build()
        // Failures are logged, not thrown, so incoming and outgoing still go on to report the
        // call.
        runCatching { tm.registerPhoneAccount(acct) }
            .onFailure { Log.w(TAG, "register", it) }
    }

    // Reports an incoming call to Telecom.
    fun incoming(
        ctx: Context,
        ui: CallUi,
    ) {
        val tm = telecom(ctx) ?: return
        // Registers again before each call, so the account is present even when an earlier
        // registration failed.
        register(ctx)
        val extras =
            Bundle().apply {
                // The peer is sent as a tel: URI, which matches the tel scheme the account
                // declares.
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("tel", ui.peer, null))
            }
        runCatching { tm.addNewIncomingCall(handle(ctx), extras) }
            .onFailure { Log.w(TAG, "incoming", it) }
    }

    // Reports an outgoing call to Telecom through placeCall() on our account;
    // a failure is only logged.
    fun outgoing(
        ctx: Context,
        ui: CallUi,
    ) {
        val tm = telecom(ctx) ?: return
        register(ctx)
        val extras =
            Bundle().apply {
                // The account handle in the extras selects the account the call is placed on.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
            }
        runCatching { tm.placeCall(Uri.fromParts("tel", ui.peer, null), extras) }
            .onFailure { Log.w(TAG, "outgoing", it) }
    }

    // Makes c the current connection, cancelling any other one still attached.
    internal fun attach(c: ZentelinConnection) {
        val prev = connection
        // Identity check: attaching the same instance again only re-applies the state and does not
        // cancel it.
        if (prev != null && prev !== c) {
            runCatching {
                // Errors from the old connection are swallowed so that the new one is still
                // attached.
                prev.setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
                prev.destroy()
            }
        }
        connection = c
        // Push the current call state right away rather than waiting for the
        // next sync().
        apply(c, CallManager.state)
    }

    // Only clears the connection if it is still this instance, so a newer
    // one attached since is kept.
    internal fun detach(c: ZentelinConnection) {
        // If A is replaced by B through attach() and A is detached later, the field still holds B.
        if (connection === c) connection = null
    }

    fun sync(
        ctx: Context,
        before: CallUi,
        next: CallUi,
    ) {
        // With no attached connection the state change is dropped, not queued; a later attach
        // reads CallManager.state directly.
        val c = connection ?: return
        runCatching { apply(c, next) }.onFailure { Log.w(TAG, "sync", it) }
    }

    fun setAudioRoute(
        speaker: Boolean,
        bluetooth: Boolean,
    ) {
        if (VERSION.SDK_INT < VERSION_CODES.O) return
        val c = connection ?: return
        val route =
            when {
                // Speaker takes precedence when both flags are set; with neither flag, the
                // earpiece or wired route is used.
                speaker -> CallAudioState.ROUTE_SPEAKER
                bluetooth -> CallAudioState.ROUTE_BLUETOOTH
                else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
            }
        // Connection.setAudioRoute exists only from API 26, which is why the version check comes
        // first.
        runCatching { c.setAudioRoute(route) }
    }

    private fun apply(
        c: ZentelinConnection,
        ui: CallUi,
    ) {
        // Each sync re-issues the state for its phase, so repeated syncs in one phase call
        // setRinging, setDialing or setActive again; only the ended branch drops the connection.
        when (ui.phase) {
            Phase.INCOMING -> {
                c.setRinging()
            }

            Phase.OUTGOING -> {
                c.setDialing()
                setAudioRoute(ui.speaker, ui.bluetooth)
            }

            // No separate connecting state is reported, so both phases mark the connection active
            // and send the route again.
            Phase.CONNECTING, Phase.ACTIVE -> {
                c.setActive()
                setAudioRoute(ui.speaker, ui.bluetooth)
            }

            Phase.ENDED, Phase.IDLE -> {
                // Map the end reason onto a Telecom disconnect cause.
                val code =
                    when {
                        ui.incoming && ui.endReason ==
                            "declined" -> DisconnectCause.REJECTED

                        // incoming call that was never talked on and not
                        // ended locally
                        ui.incoming && ui.talkSec ==
                            0L && ui.endReason !=
                            "local" -> DisconnectCause.MISSED

                        ui.endReason !=
                            "local" && ui.endReason !=
                            "declined" -> DisconnectCause.REMOTE

                        else -> DisconnectCause.LOCAL
                    }
                // finished() ignores a second call, so an end already reported by onReject or
                // onDisconnect is not repeated.
                c.finished(DisconnectCause(code))
                // Later syncs then return early until another connection is attached.
                connection = null
            }

            else -> {
            }
        }
    }

    /**
     * One call's system-visible state, driven in [apply] as CallManager's
     * phase changes.
     */
    class ZentelinConnection(
        private val context: Context,
    ) : Connection() {
        /**
         * Set by the first finished(); it keeps setDisconnected and destroy from running twice and
         * stops audio-route handling afterwards.
         */
        private var done = false

        // Re-apply attempts for the current wanted speaker state; reset
        // whenever CallManager wants a different route.
        private var audioFixCount = 0
        /**
         * Null until the first audio-state callback, so the first check always resets the counter.
         */
        private var lastWantedSpeaker: Boolean? = null

        init {
            // The self-managed property and VoIP audio mode match the account's
            // CAPABILITY_SELF_MANAGED; the hold capabilities let the system call onHold and
            // onUnhold.
            setConnectionProperties(PROPERTY_SELF_MANAGED)
            setConnectionCapabilities(CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD)
            setAudioModeIsVoip(true)
        }

        fun finished(cause: DisconnectCause) {
            if (done) return
            done = true
            setDisconnected(cause)
            destroy()
        }

        override fun onAnswer() {
            // Answer through the call screen; if it can't be opened, accept directly.
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
                context.startActivity(
                    Intent(context, CallActivity::class.java)
                        .setAction(CallActivity.ACTION_ANSWER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure { CallManager.accept() }
        }

        /**
         * The video state is ignored, so every answer is voice only.
         */
        override fun onAnswer(videoState: Int) = onAnswer()

        override fun onReject() {
            // CallManager is told first and the connection is then finished as REJECTED; a later
            // ended-phase apply() finds done set, and its finished() call does nothing.
            CallManager.decline()
            finished(DisconnectCause(DisconnectCause.REJECTED))
        }

        override fun onDisconnect() {
            // Reported as LOCAL whatever end reason CallManager records.
            CallManager.hangup()
            finished(DisconnectCause(DisconnectCause.LOCAL))
        }

        // handled like a local disconnect
        override fun onAbort() = onDisconnect()

        override fun onHold() {
            // CallManager changes first, and the Telecom state follows only after that call
            // returns.
            CallManager.hold(true)
            setOnHold()
        }

        override fun onUnhold() {
            CallManager.hold(false)
            setActive()
        }

        /**
         * When the system reports a speaker state that differs from the one
         * CallManager wants, asks [AudioRouting] to re-apply the route, at most
         * 3 times per wanted speaker state.
         */
        @Deprecated("Deprecated in Java")
        override fun onCallAudioStateChanged(state: CallAudioState?) {
            if (VERSION.SDK_INT < VERSION_CODES.O) return
            if (state == null || done) return
            val current = CallManager.state
            // Outside a call, the system's route is left alone.
            if (!current.inCall) return

            if (lastWantedSpeaker != current.speaker) {
                lastWantedSpeaker = current.speaker
                audioFixCount = 0
            }
            // route is a bitmask, so only the speaker bit is tested; for example, with speaker
            // wanted and three earpiece reports, reapply runs three times, and a fourth report is
            // ignored until the wanted state changes and resets the count.
            val actual = (state.route and CallAudioState.ROUTE_SPEAKER) != 0
            val wrongRoute = current.speaker != actual
            if (wrongRoute && audioFixCount < 3) {
                audioFixCount++
                AudioRouting
                    .reapply(context)
            }
        }

        /**
         * Shows nothing from this callback.
         */
        override fun onShowIncomingCallUi() = Unit
    }
}
