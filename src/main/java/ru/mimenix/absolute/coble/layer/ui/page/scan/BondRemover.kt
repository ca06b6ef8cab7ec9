package ru.mimenix.absolute.coble.layer.ui.page.scan

import android.bluetooth.BluetoothDevice

// Удаляет сопряжение с устройством: BluetoothDevice.removeBond() скрыт, поэтому вызывается через рефлексию
object BondRemover {
    fun unBond(device: BluetoothDevice) {
        device.javaClass.getMethod("removeBond").invoke(device)
    }
}
