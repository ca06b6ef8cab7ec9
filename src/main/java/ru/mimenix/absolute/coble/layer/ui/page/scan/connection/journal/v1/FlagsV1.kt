/*
 * Holds three boolean flags for a journal record, all false by default.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1

data class FlagsV1(val outOfBound: Boolean = false, val hit: Boolean = false, val light: Boolean = false)
