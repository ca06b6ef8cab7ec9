/*
 * Holds the settings screen's UI state; the default timeout of 30 is the first option.
 */
package ru.mimenix.absolute.coble.layer.ui.page.settings

data class SettingsState(
    val showTimeoutPopUp: Boolean = false,
    val timeout: Int = 30,
    val availableTimeouts: List<Int> = listOf(30, 60, 90, 120, 150, 180)
)
