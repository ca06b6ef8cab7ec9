/*
 * Hosts the Compose screen and keeps two state flows the UI collects: whether the Bluetooth
 * permissions are granted and whether the adapter is on. onCreate initialises the parameter
 * services and registers both result launchers. It then seeds the flows from the current system
 * state and reads the saved scan timeout before setting the content. The launcher callbacks update
 * the flows, which recomposes the screen.
 */
package ru.mimenix.absolute.coble.layer.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.layer.data.param.LocalParamService
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.layer.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
	/**
	 * Not private, so the request classes can launch it; it is assigned in onCreate, so touching
	 * it earlier throws.
	 */
	lateinit var bluetoothEnableLauncher: ActivityResultLauncher<Intent>
	lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
	/**
	 * Changed only in onCreate and in the launcher callbacks.
	 */
	private val permissionsGranted = MutableStateFlow(false)
	private val bluetoothEnabled = MutableStateFlow(false)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		LocalParamService.init(applicationContext)
		WebParamService.init(applicationContext)

		// Both launchers must be registered here, because the Activity Result API requires
		// registration before the activity is started.
		initPermissionRequestLauncher()
		initBluetoothEnableRequestLauncher()

		// Инициализируем состояния исходными данными
		permissionsGranted.update { checkBluetoothPermissions() }
		val bluetoothAdapter =
			applicationContext.getSystemService(BluetoothManager::class.java)?.adapter ?: throw RuntimeException("Device does not support Bluetooth")
		bluetoothEnabled.update { bluetoothAdapter.isEnabled }

		// Берём текущий таймаут сканирования из локальных настроек
		val sharedPref = this.getSharedPreferences(
			getString(R.string.settings_file_key), Context.MODE_PRIVATE
		)
		// Falls back to 60 when no timeout has been saved yet.
		val initialScanTimeout = sharedPref.getInt(getString(R.string.scan_timeout_key), 60)

		setContent {
			val permissionsGranted = permissionsGranted.collectAsState()
			val bluetoothEnabled = bluetoothEnabled.collectAsState()
			AppTheme {
				StartupContent(
					bluetoothAdapter, this, initialScanTimeout, permissionsGranted, bluetoothEnabled
				)()
			}
		}
	}

	private fun checkBluetoothPermissions(): Boolean {
		// Example: on API 31+ with location granted but BLUETOOTH_SCAN denied, the result is
		// false. Below API 31, only fine location is checked.
		var permissionsGranted =
			checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			permissionsGranted =
				permissionsGranted && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
					Manifest.permission.BLUETOOTH_CONNECT
				) == PackageManager.PERMISSION_GRANTED
		}
		return permissionsGranted
	}

	private fun initPermissionRequestLauncher() {
		permissionLauncher =
			registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
				// The grant map is ignored and the permissions are checked again, so a partial
				// grant still yields false.
				permissionsGranted.update { checkBluetoothPermissions() }
			}
	}

	private fun initBluetoothEnableRequestLauncher() {
		bluetoothEnableLauncher =
			registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
				bluetoothEnabled.update { result.resultCode == Activity.RESULT_OK }
			}
	}
}
