/*
 * Serializable node of the parameter tree: a named group, its disabled flag and its subgroups.
 */
package ru.mimenix.absolute.coble.layer.data.param

import java.io.Serializable

data class Group(
    var group: String?,
    var disabled: Boolean?,
    var subgroups: List<SubGroup>?,
) : Serializable
