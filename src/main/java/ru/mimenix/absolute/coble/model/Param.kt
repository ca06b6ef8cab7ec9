/*
 * Describes one parameter with string value and type, optional allowed values and integer bounds,
 * a Param reference and flags.
 */
package ru.mimenix.absolute.coble.model

data class Param(
    val id: Int,
    val name: String,
    val currentValue: String,
    val type: String,
    val format: String,
    val possibleValues: List<String>?,
    val show: Param?,
    val disabled: Boolean,
    val depends: Boolean,
    val from: Int?,
    val to: Int?,
    val signed: Boolean,
)
