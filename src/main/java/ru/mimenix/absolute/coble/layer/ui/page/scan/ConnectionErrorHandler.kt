/*
 * Records a connection failure: stores the message in scan state, clears the target device and
 * marks the connection down.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.flow.update

internal class ConnectionErrorHandler(private val viewModel: ScanViewModel) : (String) -> Unit {
    override fun invoke(error: String) {
        viewModel.scanState.update { ss -> ss.copy(error = error, deviceToConnection = null) }
        viewModel.connectionState.update { cs -> cs.copy(isConnected = false) }
    }
}
