/*
 * Formats one entry as key=value; for example ("x","1") gives "x=1".
 */
package ir.zentelin.app.call

internal object TuneOpusEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}=${it.value}"
}
