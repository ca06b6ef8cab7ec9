/*
 * Writes a new value to one parameter, reads it back into the cache, then reopens its section.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import kotlinx.coroutines.CoroutineScope
import ru.mimenix.absolute.coble.model.Param

internal class WriteAndRefreshParam(
    private val param: Param,
    private val viewModel: ScanViewModel,
    private val sectionName: String,
    private val subSectionName: String,
    private val newValue: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Dependent parameters are looked up through a separate service call.
        val p = if (param.depends) {
            viewModel.paramService.getDependsParam(sectionName, subSectionName, param.id)
        } else {
            viewModel.paramService.getParam(sectionName, subSectionName, param.id)
        }
        viewModel.connectionService.writeParam(p, newValue)
        // Read back the written value to refresh the cache
        viewModel.paramCache[p.id!!] = viewModel.connectionService.readParam(p)
        viewModel.openSection(sectionName)
    }
}
