/*
 * Wraps a link URL with a display title that falls back to fixed text when the label is null or
 * blank.
 */
package ir.zentelin.app.data

data class InboxLink(val url: String, val label: String?) {
  val title get() = label?.takeIf { it.isNotBlank() } ?: "مشاهده"
}
