/*
 * A content-type function that returns null for every item, whatever it is.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

object NoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
