/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
