/*
 * Marks a journal record as empty or broken; both default to false.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1

data class MetaInfoV1(val empty: Boolean = false, val broken: Boolean = false)
