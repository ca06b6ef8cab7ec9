/*
 * Turns a boolean MutableState into a callback that overwrites the flag on each call.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

internal class SetReady(private val enabled: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        enabled.value = value
    }
}
