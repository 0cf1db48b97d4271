/*
 * Gives Android Telecom a connection object for both incoming and outgoing requests, through one
 * shared builder. The builder initialises CallManager, copies the requested address and the
 * current call's peer name onto a new ZentelinConnection, and attaches it to TelecomBridge. If the
 * system refuses either kind of connection, that is only logged and the call goes on.
 */
package ir.zentelin.app.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Telecom asks this service to create a connection for a call that is ringing
 * or being dialled. The call itself runs in [CallManager]; this service only
 * hands the platform a [TelecomBridge.ZentelinConnection] and attaches it to
 * [TelecomBridge].
 */
class ZentelinConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = make(request)

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = make(request)

    private fun make(request: ConnectionRequest?): Connection {
        // Runs before state is read, so CallManager is set up even when Telecom starts this
        // service first.
        CallManager.init(this)
        val conn = TelecomBridge.ZentelinConnection(applicationContext)
        // Mirror the call's address and caller name into the OS connection.
        val state = CallManager.state
        request?.address?.let { conn.setAddress(it, TelecomManager.PRESENTATION_ALLOWED) }
        // Shows peerName when present, otherwise falls back to peer.
        conn.setCallerDisplayName(state.peerName ?: state.peer, TelecomManager.PRESENTATION_ALLOWED)
        TelecomBridge.attach(conn)
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        Log.w(TAG, "system refused the incoming call; ringing continues without it")
    }

    override fun onCreateOutgoingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        Log.w(TAG, "system refused the outgoing call; continuing without it")
    }

    private companion object { const val TAG = "ZentelinTelecom" }
}
