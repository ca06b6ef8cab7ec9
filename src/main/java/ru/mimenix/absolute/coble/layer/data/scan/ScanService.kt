/*
 * Declares BLE device scanning that reports found devices to a callback, optionally ending after a
 * timeout.
 */
package ru.mimenix.absolute.coble.layer.data.scan

import ru.mimenix.absolute.coble.model.Device

interface ScanService {
    suspend fun startScan(
        onScanResult: (Device) -> Unit,
    )

    suspend fun startScanWithTimeout(
        timeoutMillis: Long,
        onTimeout: () -> Unit,
        onScanResult: (Device) -> Unit,
    )

    suspend fun stopScan()
}
