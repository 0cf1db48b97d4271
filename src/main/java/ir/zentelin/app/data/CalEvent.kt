/*
 * Models a calendar event and converts it to and from JSON. `toJson` and `from` use the same keys,
 * so a serialized event reads back with the same fields, and null `remind` and `owner` survive the
 * round trip.
 */
package ir.zentelin.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A calendar event. */
data class CalEvent(
    val id: String,
    val title: String,
    val startsAt: Long,
    /** Reminder setting, or null for no reminder. */
    val remind: Int?,
    val call: Boolean,
    val mine: Boolean,
    val owner: CalPerson?,
    val status: String,
    val invitees: List<CalPerson>,
) {
    /**
     * Collects everyone involved except the user. The owner is included only when the event is not
     * mine. Example: mine=false, owner A, invitees [B, me] → [A, B].
     */
    fun others(myPhone: String): List<CalPerson> =
        (listOfNotNull(if (mine) null else owner) + invitees).filter { it.phone != myPhone }

    /**
     * Null remind and owner are written as JSONObject.NULL, which `from` reads back as null.
     */
    fun toJson(): JSONObject {
        val arr = JSONArray()
        for (p in invitees) arr.put(p.toJson())
        return JSONObject()
            .put("id", id)
            .put("title", title)
            .put("startsAt", startsAt)
            .put("call", call)
            .put("mine", mine)
            .put("status", status)
            .put("remind", remind ?: JSONObject.NULL)
            .put("owner", owner?.toJson() ?: JSONObject.NULL)
            .put("invitees", arr)
    }

    companion object {
        /**
         * Only "id" is required. Status defaults to "pending", and remind is null when the key is
         * absent or explicitly null.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject): CalEvent {
            // When "invitees" is absent, the range is 0 until 0, so the mapping lambda never runs
            // and the list is empty.
            val invitees = o.optJSONArray("invitees")
            return CalEvent(
                id = o.getString("id"),
                title = o.optString("title"),
                startsAt = o.optLong("startsAt"),
                remind = if (o.isNull("remind")) null else o.optInt("remind"),
                call = o.optBoolean("call"),
                mine = o.optBoolean("mine"),
                owner = o.optJSONObject("owner")?.let(CalPerson::from),
                status = o.optString("status", "pending"),
                invitees = (0 until (invitees?.length() ?: 0)).map { CalPerson.from(invitees!!.getJSONObject(it)) },
            )
        }
    }
}
