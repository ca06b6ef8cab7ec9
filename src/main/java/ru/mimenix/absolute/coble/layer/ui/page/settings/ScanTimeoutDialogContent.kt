/*
 * Renders the body of the scan-timeout picker: a bold, centered title, then one clickable row for
 * each value in the settings state's availableTimeouts, with a divider after each row. Tapping a
 * row passes its value to SettingsViewModel.setScanTimeout, which saves it and hides the pop-up.
 * The row equal to the current timeout is drawn bold.
 */
package ru.mimenix.absolute.coble.layer.ui.page.settings

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.mimenix.absolute.coble.common.museoSansFontFamily
import ru.mimenix.absolute.coble.layer.ui.ThickDivider

internal class ScanTimeoutDialogContent(
    private val state: State<SettingsState>,
    private val settingsVM: SettingsViewModel,
    private val ctx: Context
) {

    /**
     * Reads state.value during composition, so a new timeout recomposes the rows and moves the
     * bold marker.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(0.95f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Время сканирования",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            ThickDivider()
            // Rows follow the list's order, so the default list gives six rows from 30 to 180. An
            // empty list leaves only the title and its divider.
            state.value.availableTimeouts.forEach {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Each row's lambda captures its own value, so tapping "90 секунд"
                            // passes 90.
                            settingsVM.setScanTimeout(ctx, it)
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "$it секунд",
                        modifier = Modifier.padding(8.dp),
                        fontWeight = if (state.value.timeout == it) {
                            FontWeight.Bold
                        } else {
                            FontWeight.Normal
                        },
                        fontFamily = museoSansFontFamily,
                    )
                }
                // Drawn after every row, the last one included, so the list ends with a divider.
                ThickDivider()
            }
        }
    }
}
