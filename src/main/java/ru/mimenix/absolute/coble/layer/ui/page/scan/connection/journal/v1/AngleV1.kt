/*
 * Wraps one integer angle reading for a journal record, defaulting to zero.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1

data class AngleV1(val value: Int = 0)
