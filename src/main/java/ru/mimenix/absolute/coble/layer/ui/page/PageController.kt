/*
 * Shows the content of one page inside a Column, picking the composable from the given Page value
 * and passing it that page's view model. The caller creates all three view models and passes them
 * in on every call. Only the selected page is emitted.
 */
package ru.mimenix.absolute.coble.layer.ui.page

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartPage
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartViewModel
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanPage
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.layer.ui.page.settings.SettingsPage
import ru.mimenix.absolute.coble.layer.ui.page.settings.SettingsViewModel

@Composable
fun PageController(
    modifier: Modifier,
    page: Page,
    scanVM: ScanViewModel,
    chartVM: ChartViewModel,
    settingsVM: SettingsViewModel,
) {
    Column(
        modifier = modifier,
    ) {
        // This when covers every Page entry. Adding a new entry stops compilation until it gets a
        // branch here.
        when (page) {
            Page.SCAN -> {
                ScanPage(scanVM)
            }
            Page.CHART -> {
                ChartPage(chartVM)
            }
            Page.SETTINGS -> {
                SettingsPage(settingsVM)
            }
        }
    }
}
