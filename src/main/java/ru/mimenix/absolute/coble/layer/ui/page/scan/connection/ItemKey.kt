/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
