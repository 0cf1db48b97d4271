/*
 * Holds one phone-and-name entry with a status and converts it to and from a JSON object.
 */
package ir.zentelin.app.data

import org.json.JSONObject

data class CalPerson(val phone: String, val name: String, val status: String = "pending") {
    fun toJson(): JSONObject = JSONObject().put("phone", phone).put("name", name).put("status", status)
    /**
     * A missing status reads back as pending, and missing phone or name read back as empty
     * strings.
     */
    companion object { fun from(o: JSONObject) = CalPerson(o.optString("phone"), o.optString("name"), o.optString("status", "pending")) }
}
