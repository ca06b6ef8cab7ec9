/*
 * Merges each scan result into the device map, then republishes the full list.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.flow.update
import ru.mimenix.absolute.coble.model.Device

internal class ScanResultHandler(private val viewModel: ScanViewModel) : (Device) -> Unit {
    override fun invoke(d: Device) {
        // Keyed by address, so a repeat sighting replaces the older entry.
        viewModel.devices[d.address] = d
        // Strongest signal first
        viewModel.scanState.update { state ->
            state.copy(devices = viewModel.devices.values.sortedByDescending { it.rssi })
        }
    }
}
