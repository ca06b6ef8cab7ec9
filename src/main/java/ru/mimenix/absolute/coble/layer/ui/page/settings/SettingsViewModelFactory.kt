/*
 * Lets a ViewModelProvider build SettingsViewModel with a timeout fixed when this factory is
 * created.
 */
package ru.mimenix.absolute.coble.layer.ui.page.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingsViewModelFactory(
    private val timeout: Int,
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns a SettingsViewModel for any requested class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SettingsViewModel(timeout = timeout) as T
    }
}
