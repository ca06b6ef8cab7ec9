package ru.mimenix.absolute.coble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionService
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionServiceImpl
import ru.mimenix.absolute.coble.layer.data.param.LocalParamService
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanServiceImpl
import ru.mimenix.absolute.coble.layer.ui.MainActivity
import ru.mimenix.absolute.coble.stub.VegaDevice

/**
 * The application Robolectric created for the current test.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The Bluetooth and location permissions that tests grant before the app scans or connects.
 */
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

/**
 * Every activity launched through launchMainActivity, kept so closeLaunchedActivities can close
 * them.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchMainActivity(): ActivityScenario<MainActivity> =
	ActivityScenario.launch(MainActivity::class.java).also { launched += it }

// An activity left open keeps the next test's Compose from getting idle: close them after each test
fun closeLaunchedActivities() {
	launched.forEach { it.close() }
	launched.clear()
}

// Permissions granted and Bluetooth on, then MainActivity as the launcher starts it
fun launchReadyApp(): ActivityScenario<MainActivity> {
	// Reset first, or this launch would reuse services an earlier test created.
	resetAppServices()
	shadowOf(app).grantPermissions(*BLUETOOTH_PERMISSIONS)
	// The shadow adapter is switched on before launch, so the app starts with Bluetooth enabled.
	shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
	return launchMainActivity()
}

private fun settings() = app.getSharedPreferences(app.getString(R.string.settings_file_key), Context.MODE_PRIVATE)

// The scan timeout as Settings saves it
fun saveScanTimeout(seconds: Int) {
	// commit writes synchronously, so the value is stored before the test's next step.
	settings().edit().putInt(app.getString(R.string.scan_timeout_key), seconds).commit()
}

// Points the app's configuration_url setting at a server on this machine
fun useConfigurationServer(url: String) {
	// Unlike the timeout key, this key is a literal and not a string resource.
	settings().edit().putString("configuration_url", url).commit()
}

// Two Vega devices and a phone in range
fun devicesNearby() = listOf(
	VegaDevice("Vega L", "C0:00:00:00:00:01", -55),
	VegaDevice("Vega STAB", "C0:00:00:00:00:02", -80),
	VegaDevice("Phone", "C0:00:00:00:00:03", -40),
)

// Waits for what the app does on its own threads, letting the main looper run in between
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(5_000) {
	// Idling inside the condition lets posted main-thread work run between checks. The whole wait
	// is capped at 5 s.
	waitForIdle()
	condition()
}

fun ComposeTestRule.waitForScan() = await { VegaDevice.scanCallbacks().isNotEmpty() }

// Waits for a scan that the app registered after `before` was taken (the earlier ones stopped)
fun ComposeTestRule.waitForNewScan(before: List<Any>) = await {
	// Compared by identity: a scan counts as new only if it is none of the objects in `before`.
	VegaDevice.activeScans().let { now -> now.isNotEmpty() && now.none { scan -> before.any { it === scan } } }
}

/**
 * Unlike await, this does not idle the rule between checks.
 */
fun ComposeTestRule.waitForText(text: String) = waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

// The device cards of the scan list, top to bottom: name, address, RSSI, " dBm"
fun ComposeTestRule.scanList(): List<List<String>> =
	onAllNodes(hasClickAction() and hasText(" dBm")).fetchSemanticsNodes()
		.map { node -> node.config[SemanticsProperties.Text].map { it.text } }

// The view model of the running activity, as its composables got it
inline fun <reified T : ViewModel> ActivityScenario<MainActivity>.viewModel(): T {
	lateinit var vm: T
	onActivity { vm = ViewModelProvider(it)[T::class.java] }
	return vm
}

/**
 * toByte keeps the low 8 bits, so 0xFB becomes -5 and 0xFF becomes -1.
 */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

// ConnectionServiceImpl connected to the device as the app connects it, without the UI
fun connectService(device: VegaDevice, onError: (String) -> Unit = { throw AssertionError(it) }): ConnectionService {
	// Same reset and grants as launchReadyApp, but with no activity: the service is initialised
	// directly.
	resetAppServices()
	shadowOf(app).grantPermissions(*BLUETOOTH_PERMISSIONS)
	ConnectionServiceImpl.init(app, BluetoothAdapter.getDefaultAdapter())
	val service = ConnectionServiceImpl.getInstance()!!
	val connected = CountDownLatch(1)
	// connect returns first. The latch then waits for the connected callback.
	runBlocking { service.connect(device.address, { connected.countDown() }, {}, onError) }
	// Fails if the connected callback has not fired within 5 s. With the default onError, any
	// error throws instead.
	assertTrue(connected.await(5, TimeUnit.SECONDS))
	return service
}
