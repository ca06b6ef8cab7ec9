/*
 * Builds ScanViewModel instances for a ViewModelProvider from the three services held by this
 * factory. The view model's constructor takes arguments that the no-argument NewInstanceFactory
 * cannot supply.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionService
import ru.mimenix.absolute.coble.layer.data.param.ParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanService

class ScanVMFactory(
    private val paramService: ParamService,
    private val scanService: ScanService,
    private val connectionService: ConnectionService,
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked, so any requested modelClass gets a ScanViewModel.
        @Suppress("UNCHECKED_CAST")
        return ScanViewModel(paramService = paramService, scanService = scanService, connectionService = connectionService) as T
    }
}
