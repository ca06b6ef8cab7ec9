package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

// Writes the edited value and closes the dialog
internal class ConnectionEditDialogClosure1x1x10x1(private val onWrite: (String) -> Unit, private val onDismiss: () -> Unit, private val newValue: MutableState<String>) : () -> Unit {
    override fun invoke() {
        onWrite(getNewValue(newValue))
        onDismiss()
    }
}
