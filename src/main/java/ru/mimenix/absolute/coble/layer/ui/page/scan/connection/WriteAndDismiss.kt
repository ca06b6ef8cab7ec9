package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

// Writes the edited value and closes the dialog
internal class WriteAndDismiss(private val onWrite: (String) -> Unit, private val onDismiss: () -> Unit, private val newValue: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // onDismiss runs only after onWrite returns, so if onWrite throws the dialog stays open.
        onWrite(newValue.value)
        onDismiss()
    }
}
