/*
 * Groups a list of Param values under a name; both default to empty.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import ru.mimenix.absolute.coble.model.Param

data class SubSection(
    val name: String = "",
    val paramList: List<Param> = emptyList()
)
