/*
 * Maps claim keys to Persian display titles; of returns null for unknown keys.
 */
package ir.zentelin.app.data

enum class Claim(val key: String, val title: String) {
    NAME("name", "نام و نام خانوادگی"),
    PHONE("phone", "شماره موبایل");
    companion object { fun of(key: String) = entries.firstOrNull { it.key == key } }
}
