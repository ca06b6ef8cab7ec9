// Stand-in for a Vega BLE device (the real device can't be had here): a peripheral under Robolectric's
// Bluetooth shadows. While in range it advertises its name, address and RSSI to the scans the app has
// registered with the BluetoothLeScanner; its RSSI can change and it can leave.
package ru.mimenix.absolute.coble.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

class VegaDevice(val name: String, val address: String, var rssi: Int) {
	val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
	var inRange = true
		private set

	init {
		shadowOf(bluetoothDevice).setName(name)
	}

	// One advertising event: every running scan receives it, as the Bluetooth stack reports it
	fun advertise() {
		if (!inRange) return
		val result = ScanResult(bluetoothDevice, null, rssi, SystemClock.elapsedRealtimeNanos())
		scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
	}

	fun leave() {
		inRange = false
	}

	companion object {
		// The scans the app runs now
		fun scanCallbacks(): Set<ScanCallback> = scanner().scanCallbacks

		// Each registration of a scan, in the order the app made them
		fun activeScans(): List<Any> = scanner().activeScans

		private fun scanner() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
	}
}
