/*
 * A callable object that asks the user to turn Bluetooth on through the activity's enable
 * launcher.
 */
package ru.mimenix.absolute.coble.layer.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent

internal class RequestBluetoothEnable(private val activity: MainActivity) : () -> Unit {
	override fun invoke() {
		activity.bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
	}
}
