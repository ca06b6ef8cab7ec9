/*
 * Handles a new connection by emptying both journals at once, then finishing setup in a coroutine.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ConnectedHandler(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.journalV0.clear()
        viewModel.journalV1.clear()
        // Connected flag and fresh log loading state appear only after syncTime returns.
        viewModel.viewModelScope.launch {
            viewModel.connectionService.syncTime()
            viewModel.connectionState.update { cs -> cs.copy(isConnected = true) }
            viewModel.logLoadingState.update { ls -> LogLoadingState() }
        }
    }
}
