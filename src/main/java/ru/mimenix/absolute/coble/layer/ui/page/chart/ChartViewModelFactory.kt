/*
 * Lets a ViewModelProvider build ChartViewModel with a ScanService handed in from outside, since
 * the default factory cannot pass constructor arguments.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.mimenix.absolute.coble.layer.data.scan.ScanService

class ChartViewModelFactory(
    private val scanService: ScanService,
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored, so a ChartViewModel comes back whatever class was requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ChartViewModel(scanService = scanService) as T
    }
}
