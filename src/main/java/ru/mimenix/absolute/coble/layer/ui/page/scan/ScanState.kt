/*
 * Immutable snapshot of the scan page: error text, scanning and updating flags, found devices, the
 * device picked for connection, and filter toggles with their values.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import ru.mimenix.absolute.coble.model.Device

data class ScanState(
    val error: String? = null,
    val scanning: Boolean = false,
    val devices: List<Device> = emptyList(),
    val deviceToConnection: Device? = null,
    val updating: Boolean = false,
    val nameFilterActive: Boolean = false,
    val nameFilterValue: String = "",
    val rssiFilterActive: Boolean = false,
    val rssiFilterValue: Float = 40f
)
