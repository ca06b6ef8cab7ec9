/*
 * Serializable root of the parameter tree holding the list of top-level groups.
 */
package ru.mimenix.absolute.coble.layer.data.param

import java.io.Serializable

data class Groups(
    var groups: List<Group>?
) : Serializable
