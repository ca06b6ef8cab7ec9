package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

internal class ConnectionEditDialogClosure1x1x2x1(private val newValue: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        setNewValue(newValue, value)
    }
}
