/*
 * Describes one call log entry and converts it to and from JSON, storing the status by its string
 * key and the peer name under "name".
 */
package ir.zentelin.app.data

import org.json.JSONObject

data class CallRecord(
    val id: String, val peer: String, val peerName: String, val incoming: Boolean,
    val status: CallStatus, val at: Long, val duration: Long, val video: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("peer", peer).put("name", peerName).put("in", incoming)
        .put("status", status.key).put("at", at).put("duration", duration).put("video", video)

    companion object {
        // A missing id, peer or at makes getString or getLong throw; other fields fall back to
        // empty, false, zero or FAILED.
        fun from(o: JSONObject) = CallRecord(
            o.getString("id"), o.getString("peer"), o.optString("name"), o.optBoolean("in"),
            CallStatus.of(o.optString("status")), o.getLong("at"), o.optLong("duration"), o.optBoolean("video"),
        )
    }
}
