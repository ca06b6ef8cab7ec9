package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.flow.update

internal class ScanViewModelStartScanningClosure1x2(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scanState.update { state -> state.copy(scanning = false) }
    }
}
