/*
 * Renders a log section where the user loads log pages through ScanViewModel and saves them as a
 * CSV file via the system document picker. Loading progress comes from logLoadingState, which
 * drives a progress dialog. Saving loads the log first if nothing is loaded yet, then opens the
 * picker. The picker callback writes getCSVLog() to the chosen document.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

@Composable
fun JournalSection(
    scanVM: ScanViewModel,
) {
    // Each new emission of logLoadingState recomposes this section, so the dialog and the save
    // check always see the current counts.
    val state by scanVM.logLoadingState.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher is registered during composition, so it must be created here rather than inside
    // a click handler.
    val saver = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        // The document picker returns no uri when the user cancels it
        if (uri == null) return@rememberLauncherForActivityResult
        ctx.contentResolver.openOutputStream(uri).use { stream ->
            scanVM.getCSVLog()?.let { log -> OutputStreamWriter(stream).use { it.write(log) } }
        }
    }
    Column(
        modifier = Modifier.padding(4.dp)
    ) {
        Text(
            text = "Журнал",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        ThickDivider()
        Button(
            onClick = {
                scope.launch {
                    scanVM.loadLogPages()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Загрузить журнал")
        }
        Button(
            onClick = {
                scope.launch {
                    // A load runs only when nothing is loaded yet, and it finishes in this
                    // coroutine before the picker opens.
                    if (state.loaded == 0) scanVM.loadLogPages()
                    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                        Date()
                    )
                    // This is only the suggested name shown in the picker, and the user may change
                    // it.
                    val filename = "log-$date.csv"
                    saver.launch(filename)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Сохранить журнал в CSV")
        }
    }
    if (state.loading) {
        // The empty dismiss handler ignores back presses and outside taps. The dialog goes away
        // only when state.loading becomes false.
        BasicAlertDialog(
            onDismissRequest = {}
        ) {
            Card {
                Text(
                    text = "Загружено: ${state.loaded}",
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
    state.Show()
}
