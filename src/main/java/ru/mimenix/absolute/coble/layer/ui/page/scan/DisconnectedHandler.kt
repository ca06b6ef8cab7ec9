/*
 * Handles a disconnect by clearing the target device and connected flag; unlike the error path,
 * scan error stays untouched.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.flow.update

internal class DisconnectedHandler(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scanState.update { ss -> ss.copy(deviceToConnection = null) }
        viewModel.connectionState.update { cs -> cs.copy(isConnected = false) }
    }
}
