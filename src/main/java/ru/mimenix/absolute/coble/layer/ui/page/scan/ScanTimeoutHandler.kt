/*
 * When a scan times out, clears the scanning flag; found devices remain listed.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.flow.update

internal class ScanTimeoutHandler(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scanState.update { state -> state.copy(scanning = false) }
    }
}
