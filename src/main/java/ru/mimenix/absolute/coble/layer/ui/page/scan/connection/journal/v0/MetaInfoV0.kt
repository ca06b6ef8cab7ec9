/*
 * Holds a record's broken and empty status flags, both false by default.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0

data class MetaInfoV0(
    val broken: Boolean = false,
    val empty: Boolean = false
)
