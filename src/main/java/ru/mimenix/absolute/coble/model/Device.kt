/*
 * Wraps a scanned Bluetooth device with its name, address and rssi; equality and hashing use only
 * name and address, so a changed rssi keeps instances equal.
 */
package ru.mimenix.absolute.coble.model

import android.bluetooth.BluetoothDevice
import java.io.Serializable

data class Device(
    val name: String,
    val address: String,
    val rssi: Int,
    val bleDevice: BluetoothDevice,
) : Serializable {

    // Devices are identified by name and address only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (name != other.name) return false
        return address == other.address
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Combines both field hashes with multiplier 31, staying consistent with equals.
        result = 31 * result + address.hashCode()
        return result
    }
}
