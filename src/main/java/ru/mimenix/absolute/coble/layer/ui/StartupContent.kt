/*
 * Picks the startup screen from two observed Boolean states. Without permissions it shows a
 * centered button that runs RequestBluetoothPermissions. With permissions but Bluetooth off it
 * shows a button that runs RequestBluetoothEnable. Only when both are true does it start the scan
 * and connection services, build three view models and render MainScreen. Reading the State values
 * inside invoke makes Compose recompose when either changes, so the screen moves on without extra
 * callbacks.
 */
package ru.mimenix.absolute.coble.layer.ui

import android.bluetooth.BluetoothAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionServiceImpl
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanServiceImpl
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartViewModel
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartViewModelFactory
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanVMFactory
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.layer.ui.page.settings.SettingsViewModel
import ru.mimenix.absolute.coble.layer.ui.page.settings.SettingsViewModelFactory

/**
 * Typed as RowScope content so it can be passed straight to Button's content parameter.
 */
private val permissionButtonLabel: @Composable RowScope.() -> Unit = { Text("Предоставить разрешения") }

private val bluetoothButtonLabel: @Composable RowScope.() -> Unit = { Text("Включить Bluetooth") }

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected.
 */
class StartupContent(
    private val adapter: BluetoothAdapter,
    private val activity: MainActivity,
    private val scanTimeout: Int,
    private val permissionsGranted: State<Boolean>,
    private val bluetoothEnabled: State<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Permissions are checked first: with both states false, the permission button is the one
        // shown.
        if (!permissionsGranted.value) {
            Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
                Button(onClick = RequestBluetoothPermissions(activity), content = permissionButtonLabel)
            }
        } else if (!bluetoothEnabled.value) {
            Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
                Button(onClick = RequestBluetoothEnable(activity), content = bluetoothButtonLabel)
            }
        } else {
            // Services are set up only once permissions are granted and Bluetooth is on
            ScanServiceImpl.init(adapter.bluetoothLeScanner)
            ConnectionServiceImpl.init(activity.applicationContext, adapter)
            val scanService = ScanServiceImpl.instance!!
            // WebParamService is never initialized here, so its instance must already be set; each
            // !! throws NullPointerException on null.
            val paramService = WebParamService.instance!!
            val connectionService = ConnectionServiceImpl.getInstance()!!
            // viewModel returns the same instance for the current store owner across
            // recompositions, and the factory is used only on first creation.
            val scanVM: ScanViewModel = viewModel(
                factory = ScanVMFactory(
                    paramService,
                    scanService,
                    connectionService
                )
            )
            val chartVM: ChartViewModel = viewModel(
                factory = ChartViewModelFactory(scanService)
            )
            val settingsVM: SettingsViewModel = viewModel(
                factory = SettingsViewModelFactory(scanTimeout)
            )
            MainScreen(scanVM, chartVM, settingsVM)
        }
    }
}
