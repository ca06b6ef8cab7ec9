/*
 * Wraps a record's humidity reading as an Int, zero by default.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0

data class HumidityV0(
    val value: Int = 0,
)
