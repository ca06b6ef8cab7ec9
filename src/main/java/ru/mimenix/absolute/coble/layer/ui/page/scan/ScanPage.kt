/*
 * Device scan screen. ScanPage starts scanning when it enters composition, stops it when it
 * leaves, and puts the filter panel above the list. Scanner draws everything from
 * ScanViewModel.scanState: an error dialog, an update progress dialog, the filtered device list, a
 * start/stop button and, once a device is chosen for connection, the connection page. DeviceCard
 * draws one device row and colours its signal strength.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.ConnectionPage
import ru.mimenix.absolute.coble.layer.ui.page.scan.filters.Filters
import ru.mimenix.absolute.coble.model.Device

@Composable
fun ScanPage(scanVM: ScanViewModel)
{
    val ctx = LocalContext.current
    // A Unit key runs this once each time the page enters composition, not on every recomposition.
    LaunchedEffect(Unit) { scanVM.startScanning(ctx) }
    // Stops scanning when the page leaves composition, so the scan does not keep running after
    // navigating away.
    DisposableEffect(Unit) { onDispose { scanVM.stopScanning() } }

    Column(Modifier.padding(horizontal = 4.dp)) {

        // Панель фильтров
        Filters(scanVM)

        ThickDivider()

        // Массив найденных устройств
        Scanner(scanVM)
    }
}

@Composable
fun Scanner(scanVM: ScanViewModel) {

    val scanState by scanVM.scanState.collectAsState()
    val ctx = LocalContext.current

    // Обработка ошибки
    if(scanState.error != null)
        // Both dismissing and OK only clear the error in the ViewModel. The dialog goes away when
        // scanState.error becomes null again.
        AlertDialog(
            onDismissRequest = { scanVM.clearError() },
            confirmButton = { TextButton({ scanVM.clearError() }) { Text("OK") } },
            text = { Text(scanState.error!!)}
        )

    // Окно обновления
    if(scanState.updating) UpdateDialog(scanVM)

    // The button sits bottom-end over the list. Its symbol and its action both follow
    // scanState.scanning, so one tap stops a running scan and the next starts it again.
    Box(Modifier.fillMaxSize()) {

        // Массив найденных устройств
        LazyColumn {
            // The filter runs over the whole device list on every recomposition, keeping devices
            // for which filterDevice returns true. Tapping a card passes that device to
            // selectDevice.
            items(scanState.devices.filter { scanVM.filterDevice(it) }) { device -> DeviceCard(device) { scanVM.selectDevice(device) } }
        }

        // Кнопка
        FloatingActionButton(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            onClick = { if (scanState.scanning) scanVM.stopScanning() else scanVM.startScanning(ctx) }
        ) { Text(if (scanState.scanning) "■" else "▶") }
    }

    // Конфигуратор
    if(scanState.deviceToConnection != null) ConnectionPage(scanVM)
}

// Окно обновления
@Composable
fun UpdateDialog(scanVM: ScanViewModel) {

    val updateState by scanVM.updateState.collectAsState()

    // The empty dismiss handler means back or outside taps do not close it. It stays while
    // scanState.updating is true and shows updateState followed by a percent sign.
    BasicAlertDialog({ }) { Card { Text("$updateState%", Modifier.padding(16.dp)) } }
}

@Composable
fun DeviceCard(device: Device, onDeviceCardClick: () -> Unit)
{
    // The whole row is the click target, not just the text.
    Box(Modifier
        .fillMaxWidth()
        .clickable(onClick = onDeviceCardClick)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // Имя и адрес устройства
            Column {
                Text(device.name, fontWeight = FontWeight.W900)
                Text(device.address, fontSize = 14.sp)
            }

            // Раскраска мощности сигнала
            val rssiColor =
                if (device.rssi <= -90) Color(255, 0, 0)
                else if (device.rssi <= -60) Color(214, 174, 0)
                else Color(0, 214, 183)

            // Мощность сигнала
            Row {
                // Colour thresholds: -95 is red, -75 (above -90, at most -60) is amber, -50 is
                // teal.
                Text(device.rssi.toString(), color = rssiColor, fontSize = 14.sp)
                Text(" dBm", fontSize = 14.sp)
            }
        }
    }

    // Drawn after every card, including the last one.
    ThickDivider()
}
