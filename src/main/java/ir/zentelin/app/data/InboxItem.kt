/*
 * One inbox message that round-trips through JSON, with toJson writing it and from reading it
 * back. Some JSON keys differ from the property names, such as site, icon and expires. When no
 * kind is given, it follows the promo flag.
 */
package ir.zentelin.app.data

import org.json.JSONObject

data class InboxItem(
    val id: String,
    val siteName: String,
    val domain: String,
    val title: String,
    val body: String,
    val at: Long,
    val promo: Boolean,
    val read: Boolean,
    val kind: InboxKind = if (promo) InboxKind.PROMO else InboxKind.NOTICE,
    val link: InboxLink? = null,
    val coupon: Coupon? = null,
    val iconUrl: String? = null,
) {
    /**
     * A null link label or coupon note is written as an empty string. from() turns blank values
     * back into null, so a round trip keeps them null.
     */
    fun toJson(): JSONObject {
        val o = JSONObject().put("id", id).put("site", siteName).put("domain", domain)
            .put("title", title).put("body", body).put("at", at).put("promo", promo).put("read", read)
            .put("kind", kind.key)
        link?.let { o.put("link", JSONObject().put("url", it.url).put("label", it.label ?: "")) }
        coupon?.let {
            o.put("coupon", JSONObject().put("code", it.code).put("note", it.note ?: "").put("expires", it.expiresAt))
        }
        // The icon key is left out entirely when iconUrl is null.
        iconUrl?.let { o.put("icon", it) }
        return o
    }

    /**
     * id, site, domain, title and at are read with getString or getLong, so a missing key throws
     * JSONException. All other fields fall back to opt defaults, and a missing coupon expires
     * becomes 0.
     */
    companion object {
        // Blank link urls and coupon codes drop the whole link or coupon.
        fun from(o: JSONObject) = InboxItem(
            id = o.getString("id"),
            siteName = o.getString("site"),
            domain = o.getString("domain"),
            title = o.getString("title"),
            body = o.optString("body"),
            at = o.getLong("at"),
            promo = o.optBoolean("promo"),
            read = o.optBoolean("read"),
            kind = InboxKind.of(o.optString("kind").ifEmpty { null }, o.optBoolean("promo")),
            link = o.optJSONObject("link")?.let { l ->
                l.optString("url").takeIf { it.isNotBlank() }?.let { url ->
                    InboxLink(url, l.optString("label").takeIf { s -> s.isNotBlank() })
                }
            },
            coupon = o.optJSONObject("coupon")?.let { c ->
                c.optString("code").takeIf { it.isNotBlank() }?.let { code ->
                    Coupon(code, c.optString("note").takeIf { s -> s.isNotBlank() }, c.optLong("expires"))
                }
            },
            iconUrl = o.optString("icon").takeIf { it.isNotBlank() },
        )
    }
}
