/*
 * Immutable connection snapshot: optional device, connected and awaiting flags, and the current
 * section's name and sub-sections.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import android.bluetooth.BluetoothDevice

data class ConnectionState(
    val device: BluetoothDevice? = null,
    val isConnected: Boolean = false,
    val awaiting: Boolean = false,

    val currentSectionName: String = "",
    val currentSection: List<SubSection> = emptyList()
)
