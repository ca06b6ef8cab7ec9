package ru.mimenix.absolute.coble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.robolectric.Shadows.shadowOf
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionServiceImpl
import ru.mimenix.absolute.coble.layer.data.param.LocalParamService
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanServiceImpl
import ru.mimenix.absolute.coble.layer.ui.MainActivity

val app: Application get() = ApplicationProvider.getApplicationContext()

val BLUETOOTH_PERMISSIONS = arrayOf(
	Manifest.permission.BLUETOOTH_SCAN,
	Manifest.permission.BLUETOOTH_CONNECT,
	Manifest.permission.ACCESS_FINE_LOCATION,
	Manifest.permission.ACCESS_COARSE_LOCATION,
)

// The app keeps its services in static fields, which outlive a Robolectric test: start each test afresh
fun resetAppServices() {
	ScanServiceImpl.instance = null
	ConnectionServiceImpl.setInstance(null)
	WebParamService.instance = null
	LocalParamService.instance = null
}

// Permissions granted and Bluetooth on, then MainActivity as the launcher starts it
fun launchReadyApp(): ActivityScenario<MainActivity> {
	resetAppServices()
	shadowOf(app).grantPermissions(*BLUETOOTH_PERMISSIONS)
	shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
	return ActivityScenario.launch(MainActivity::class.java)
}
