/*
 * Groups a subgroup name, a disabled flag and its Param list.
 */
package ru.mimenix.absolute.coble.layer.data.param

import java.io.Serializable

data class SubGroup(
    var subgroup: String?,
    var disabled: Boolean?,
    var params : MutableList<Param>?
) : Serializable
