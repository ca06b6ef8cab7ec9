package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

internal class ConnectionEditDialogClosure1x1x7x1(private val enabled: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setEnabled(enabled, value)
    }
}
