/*
 * Turns a text MutableState into a callback that stores each value passed to it.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

internal class SetNewValue(private val newValue: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        newValue.value = value
    }
}
