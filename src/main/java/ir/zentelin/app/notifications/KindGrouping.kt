/*
 * Presents owned inbox items as a standard Grouping keyed by each item's kind, so grouping
 * operations such as eachCount can run over the source without building maps first.
 */
package ir.zentelin.app.notifications

import ir.zentelin.app.data.InboxItem
import ir.zentelin.app.data.Owned

import kotlin.collections.Grouping

// گروه‌بندی پیام‌ها بر حسب نوع.
internal class KindGrouping(private val source: Iterable<Owned<InboxItem>>) :
    Grouping<Owned<InboxItem>, Any> {
    override fun sourceIterator(): Iterator<Owned<InboxItem>> = source.iterator()
    override fun keyOf(element: Owned<InboxItem>): Any = element.item.kind
}
