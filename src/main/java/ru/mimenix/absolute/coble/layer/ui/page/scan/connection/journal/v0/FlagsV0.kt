/*
 * Carries a record's single flag, outOfBound, which defaults to false.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0

data class FlagsV0(
    val outOfBound: Boolean = false,
)
