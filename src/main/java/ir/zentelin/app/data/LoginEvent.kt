/*
 * Models one login event and converts it to and from a JSONObject, storing properties under short
 * keys such as site and icon. The channel is stored by its enum name and claims by their keys.
 */
package ir.zentelin.app.data

import org.json.JSONArray
import org.json.JSONObject

data class LoginEvent(
  val id: String,
  val siteName: String,
  val domain: String,
  val at: Long,
  val approved: Boolean,
  val channel: Channel,
  val browser: String,
  val os: String,
  val city: String,
  val ip: String,
  val claims: List<Claim>,
  // Dirección del icono del sitio.
  val iconUrl: String? = null,
) {
  /**
   * The icon key is written only when iconUrl is non-null, so an absent icon stays absent on
   * reload.
   */
  fun toJson(): JSONObject =
      JSONObject()
          .put("id", id)
          .put("site", siteName)
          .put("domain", domain)
          .put("at", at)
          .put("approved", approved)
          .put("channel", channel.name)
          .put("browser", browser)
          .put("os", os)
          .put("city", city)
          .put("ip", ip)
          .put("claims", JSONArray(claims.map { it.key }))
          .apply { iconUrl?.let { put("icon", it) } }

  companion object {
    /**
     * getString and getLong throw JSONException when id, site, domain or at is missing, while the
     * other fields fall back to defaults.
     */
    fun from(o: JSONObject): LoginEvent =
        LoginEvent(
            id = o.getString("id"),
            siteName = o.getString("site"),
            domain = o.getString("domain"),
            at = o.getLong("at"),
            // Sin el campo se toma como aprobado; canal desconocido cae en QR.
            approved = o.optBoolean("approved", true),
            channel = runCatching { Channel.valueOf(o.optString("channel")) }.getOrDefault(Channel.QR),
            browser = o.optString("browser"),
            os = o.optString("os"),
            city = o.optString("city"),
            ip = o.optString("ip"),
            claims = o.optJSONArray("claims")?.let { a ->
              (0 until a.length()).mapNotNull { Claim.of(a.getString(it)) }
            } ?: emptyList(),
            iconUrl = o.optString("icon").takeIf { it.isNotBlank() },
        )
  }
}
