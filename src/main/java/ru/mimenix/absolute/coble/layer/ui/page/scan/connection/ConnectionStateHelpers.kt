package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

// State helpers of the connection page's closures

internal fun setNewValue(newValue: MutableState<String>, value: String) { newValue.value = value }

internal fun getNewValue(newValue: MutableState<String>): String = newValue.value

internal fun setEnabled(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }

internal fun editDialogSetNewValue(newValue: MutableState<String>, value: String) { newValue.value = value }

internal fun editDialogSetEnabled(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }

internal fun editDialogIsEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun enumPickerSetCurrent(current: MutableState<String>, item: String) { current.value = item }

internal fun setDfu(dfu: MutableState<Boolean>, value: Boolean) { dfu.value = value }

internal fun setJournal(journal: MutableState<Boolean>, value: Boolean) { journal.value = value }
