/*
 * A predicate that marks timestamped entries as stale against a fixed now.
 */
package ir.zentelin.app.call

import org.json.JSONObject

// An entry older than 15 seconds is stale.
internal class StaleEntryFilter(private val now: Long) :
    (MutableMap.MutableEntry<String?, Pair<Long, List<JSONObject>>>) -> Boolean {
    /**
     * With now at 20000, a stamp of 4999 is stale and a stamp of 5000 is kept.
     */
    override fun invoke(entry: MutableMap.MutableEntry<String?, Pair<Long, List<JSONObject>>>) =
        now - entry.value.first > 15000L
}
