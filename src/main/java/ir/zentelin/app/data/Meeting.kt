/*
 * Holds a meeting invitation and converts it to and from org.json objects. toJson writes every
 * field and from reads the same keys back, so a meeting whose start time is positive or null comes
 * back unchanged.
 */
package ir.zentelin.app.data

import org.json.JSONArray
import org.json.JSONObject

/** A meeting invitation as the app shows it. */
data class Meeting(
    val code: String,
    val title: String,
    val startsAt: Long?,
    val status: String,
    val max: Int,
    val mine: Boolean,
    val host: CalPerson,
    val invitees: List<CalPerson>,
    val live: Int = 0,
) {
    /**
     * A missing start time is written as JSON null, and from reads that back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("code", code).put("title", title).put("status", status)
        .put("max", max).put("mine", mine).put("live", live)
        .put("startsAt", startsAt ?: JSONObject.NULL)
        .put("host", host.toJson())
        .put("invitees", JSONArray().also { a -> invitees.forEach { a.put(it.toJson()) } })

    companion object {
        // Only a missing code throws, since getString raises JSONException. Other missing keys
        // fall back to defaults: status "scheduled", max 5, live 0 and an empty host. A start time
        // that is absent, null or not positive becomes null because optLong gives 0. With no
        // invitees array the range is 0 until 0, so the forced unwrap of inv never runs.
        fun from(o: JSONObject): Meeting {
            val inv = o.optJSONArray("invitees")
            return Meeting(
                code    = o.getString("code"),
                title   = o.optString("title"),
                startsAt = o.optLong("startsAt").takeIf { !o.isNull("startsAt") && it > 0 },
                status  = o.optString("status", "scheduled"),
                max     = o.optInt("max", 5),
                mine    = o.optBoolean("mine"),
                host    = o.optJSONObject("host")?.let { CalPerson.from(it) }
                    ?: CalPerson("", ""),
                invitees = (0 until (inv?.length() ?: 0)).map { CalPerson.from(inv!!.getJSONObject(it)) },
                live    = o.optInt("live", 0),
            )
        }
    }
}
