/*
 * A callable object that requests the runtime permissions needed for Bluetooth scanning, through
 * the activity's permission launcher, whose callback then rechecks them.
 */
package ru.mimenix.absolute.coble.layer.ui

import android.Manifest
import android.os.Build

internal class RequestBluetoothPermissions(private val activity: MainActivity) : () -> Unit {
	override fun invoke() {
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31; older versions request location
		// only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			activity.permissionLauncher.launch(
				arrayOf(
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
				)
			)
		} else {
			activity.permissionLauncher.launch(
				arrayOf(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
				)
			)
		}

	}
}
