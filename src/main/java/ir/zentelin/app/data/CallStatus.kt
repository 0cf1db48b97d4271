/*
 * Lists call outcomes, each tied to the string key that CallRecord stores and reads back through
 * of.
 */
package ir.zentelin.app.data

// وضعیت تماس؛ کلید ناشناخته ⇒ FAILED.
enum class CallStatus(val key: String) {
    ANSWERED("answered"), MISSED("missed"), DECLINED("declined"),
    CANCELLED("cancelled"), UNANSWERED("unanswered"), FAILED("failed");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: FAILED }
}
