/*
 * Converts an account to and from a JSON object, with `addedAt` stored under the key "added".
 */
package ir.zentelin.app.data

import org.json.JSONException
import org.json.JSONObject

/** A signed-in Zentelin phone account. */
data class Account(
    val phone: String,
    val name: String,
    val token: String,
    val addedAt: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("phone", phone)
        .put("name", name)
        .put("token", token)
        .put("added", addedAt)

    companion object {
        // Phone and token are required, and getString throws when they are absent. A missing name
        // becomes "" and a missing added time becomes 0.
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Account(
            o.getString("phone"),
            o.optString("name"),
            o.getString("token"),
            o.optLong("added"),
        )
    }
}
