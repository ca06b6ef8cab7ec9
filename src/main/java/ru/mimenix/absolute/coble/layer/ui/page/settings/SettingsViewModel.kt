/*
 * Keeps SettingsState in a MutableStateFlow seeded with the given timeout. Only this class can
 * replace the flow. Its methods either toggle the pop-up flag or save a new timeout and then close
 * the pop-up.
 */
package ru.mimenix.absolute.coble.layer.ui.page.settings

import android.content.Context

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import ru.mimenix.absolute.coble.R

class SettingsViewModel(timeout: Int) : ViewModel() {

    var state = MutableStateFlow(
        SettingsState(
            timeout = timeout
        )
    )
        private set

    fun setScanTimeout(ctx: Context, timeout: Int) {
        val sharedPref = ctx.getSharedPreferences(
            ctx.getString(R.string.settings_file_key), Context.MODE_PRIVATE
        )
        with(sharedPref.edit()) {
            putInt(ctx.getString(R.string.scan_timeout_key), timeout)
            // commit() writes synchronously on the calling thread, so the value is stored before
            // the state update below.
            commit()
        }
        state.update { it.copy(showTimeoutPopUp = false, timeout = timeout) }
    }

    fun openTimeoutPopUp() {
        state.update { it.copy(showTimeoutPopUp = true) }
    }

    fun closeTimeoutPopUp() {
        state.update { it.copy(showTimeoutPopUp = false) }
    }
}
