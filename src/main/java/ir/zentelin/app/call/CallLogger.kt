/*
 * Copies a finished VoIP call into the system call log. record maps the call's direction and
 * status to a stock call type and inserts one row through the content resolver.
 */
package ir.zentelin.app.call

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import ir.zentelin.app.data.CallRecord
import ir.zentelin.app.data.CallStatus

/**
 * Writes a call into the phone's own system history so it shows up
 * alongside GSM calls in the phone app's call list.
 *
 * Needs WRITE_CALL_LOG; without it nothing is written.
 */
object CallLogger {

    private const val TAG = "ZentelinCallLog"

    fun canWrite(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /** Every VoIP outcome maps onto a stock call-log type. */
    fun record(context: Context, call: CallRecord, name: String?) {
        // An empty peer or a missing permission returns silently, writing nothing.
        if (call.peer.isEmpty() || !canWrite(context)) return

        // Direction is checked first, so outgoing calls are OUTGOING whatever their status;
        // incoming calls that were neither declined nor missed become INCOMING.
        val type = when {
            !call.incoming -> CallLog.Calls.OUTGOING_TYPE
            call.status == CallStatus.DECLINED -> CallLog.Calls.REJECTED_TYPE
            call.status == CallStatus.MISSED -> CallLog.Calls.MISSED_TYPE
            else -> CallLog.Calls.INCOMING_TYPE
        }

        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, call.peer)
            put(CallLog.Calls.DATE, call.at)
            put(CallLog.Calls.DURATION, call.duration)
            put(CallLog.Calls.TYPE, type)
            // Only missed calls are flagged as new, so they show as unseen.
            put(CallLog.Calls.NEW, if (type == CallLog.Calls.MISSED_TYPE) 1 else 0)
            put(CallLog.Calls.CACHED_NUMBER_LABEL, "فینگت")
            if (name != null) put(CallLog.Calls.CACHED_NAME, name)
        }
        // Insert failures are logged rather than thrown, so the caller carries on.
        try {
            context.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.w(TAG, "could not write call log", e)
        }
    }
}
