/*
 * Holds one page of inbox items with two optional string tokens, the second defaulting to null.
 */
package ir.zentelin.app.data

data class InboxPage(val items: List<InboxItem>, val cursor: String?, val next: String? = null)
