/*
 * Shows an update section where the user picks a zip firmware file for a Bluetooth device and
 * starts the update through ScanViewModel. The chosen Uri is keyed by the lowercased device name:
 * it is read from the view model when the section is first composed, and saved back there whenever
 * the picker returns a file. A local state copy drives the displayed file name and enables the
 * update button.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.dfu

import android.bluetooth.BluetoothDevice
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.yml.charts.common.extensions.isNotNull
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

@Composable
internal fun DfuSection(
    scanVM: ScanViewModel,
    device: BluetoothDevice
) {
    val ctx = LocalContext.current
    // Used as the lookup key, and the picker callback lowercases the name the same way so the
    // saved and read keys match.
    val deviceType = device.name.lowercase()
    // The initializer runs only on first composition, so after that only the picker callback
    // changes this value.
    var firmware: Uri? by remember {
        mutableStateOf(scanVM.getFirmwareForType(deviceType))
    }
    val firmwareName = if (firmware != null) {
        // Keeps only the text after the last slash in the last path segment, e.g. a segment
        // "primary:Download/fw.zip" displays as "fw.zip".
        firmware!!.lastPathSegment!!.split("/").last()
    } else {
        "не выбран"
    }
    val firmwarePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { firmwareUri: Uri? ->
        if (firmwareUri != null) {
            // A cancelled picker delivers null and skips this, so the previous choice stays.
            scanVM.selectFirmwareForType(
                device.name.lowercase(),
                firmwareUri
            )
            // Setting the state recomposes the section, refreshing the shown name and enabling the
            // button.
            firmware = firmwareUri
        }
    }

    Column(modifier = Modifier.padding(4.dp)) {
        Text(
            text = "Обновление",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        ThickDivider()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The "application/zip" MIME filter limits the system picker to zip files.
                    firmwarePickerLauncher.launch("application/zip")
                }
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                Text(text = "Файл прошивки", fontWeight = FontWeight.Bold)
                Text(
                    text = firmwareName,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        ThickDivider()
        // This button is enabled only while firmware is non-null, so a click passes an already
        // chosen Uri.
        Button(
            onClick = {
                scanVM.updateFirmware(
                    ctx,
                    firmware!!,
                    device
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = firmware.isNotNull()
        ) {
            Text(text = "Обновить")
        }
    }
}
