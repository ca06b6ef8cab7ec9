// Stand-in for a Vega BLE device (the real device can't be had here): a peripheral under Robolectric's
// Bluetooth shadows. While in range it advertises its name (its model), address and RSSI to the scans the
// app has registered with the BluetoothLeScanner; its RSSI can change and it can leave. Leaving while
// connected, it answers no more and the app's link times out (GATT_CONN_TIMEOUT).
// When the app connects (ShadowBluetoothDevice's connection interceptor) it offers the config service
// 0000EA02 (EA03 takes read requests and is read for the answer, EA05 takes writes; offersConfigRead = false
// leaves EA03 out) and the logger service 0000FFE0 (FFE1, FFE2, FFE3), bonds, and reports the connection.
// The stack's callbacks reach the app later, on the device's own thread, as a real Bluetooth stack
// delivers them.
// It takes the frames ConnectionServiceImpl builds: [size+3][0x01 write | 0x02 read][id][value][CRC-16];
// a frame whose CRC does not match changes nothing. It keeps each parameter's bytes by id.
// Its log (Vega STAB): the version on FFE1, the page chosen by the number written to FFE3 and read from
// FFE2 as [page number][records], 509 bytes at most (MTU 512); writing 1 to id 351 empties it.
package ru.mimenix.absolute.coble.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import ru.mimenix.absolute.coble.util.crc16

class VegaDevice(val name: String, val address: String, var rssi: Int) {
	val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
	var inRange = true
		private set

	// The device's parameters: their bytes by id (an id never written reads as zeros)
	val params = ConcurrentHashMap<Int, ByteArray>()

	// The log: its version (0 or 1) and its 8-byte records, oldest first
	@Volatile
	var logVersion = 0
	val log = CopyOnWriteArrayList<ByteArray>()

	@Volatile
	private var page = 0

	// false: the device refuses connections, and the app gets a failed connection
	var acceptsConnections = true

	// false: its config service lacks EA03, the characteristic the app reads answers from
	var offersConfigRead = true

	// The app's connection: its BluetoothGatt and callback
	@Volatile
	private var connection: Pair<BluetoothGatt, BluetoothGattCallback>? = null

	private val radio = Executors.newSingleThreadExecutor { Thread(it, "$name radio").apply { isDaemon = true } }

	@Volatile
	private var answer = ByteArray(0)

	init {
		shadowOf(bluetoothDevice).setName(name)
		shadowOf(bluetoothDevice).setGattConnectionInterceptor { gatt -> onConnection(gatt) }
	}

	// One advertising event: every running scan receives it, as the Bluetooth stack reports it
	fun advertise() {
		if (!inRange) return
		// The scan record is null here, while a real scan result carries the advertised data; the
		// name is set on the BluetoothDevice instead.
		val result = ScanResult(bluetoothDevice, null, rssi, SystemClock.elapsedRealtimeNanos())
		scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
	}

	fun leave() {
		inRange = false
		connection?.let { (gatt, app) -> radio.execute { app.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED) } }
		connection = null
	}

	private fun onConnection(gatt: BluetoothGatt) {
		val shadowGatt = shadowOf(gatt)
		val app = shadowGatt.gattCallback
		if (!acceptsConnections) {
			radio.execute { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED) }
			return
		}
		connection = gatt to app
		shadowGatt.setGattCallback(Radio(app))
		shadowGatt.addDiscoverableService(
			service(
				"0000EA02", *listOfNotNull(
					Characteristic("0000EA03", PROPERTY_WRITE or PROPERTY_READ, read = { answer }, write = ::onFrame).takeIf { offersConfigRead },
					Characteristic("0000EA05", PROPERTY_WRITE, write = ::onFrame)
				).toTypedArray()
			)
		)
		shadowGatt.addDiscoverableService(
			service(
				"0000FFE0", Characteristic("0000FFE1", PROPERTY_READ, read = { byteArrayOf(logVersion.toByte()) }),
				Characteristic("0000FFE2", PROPERTY_READ, read = { page(page) }),
				Characteristic("0000FFE3", PROPERTY_WRITE, write = { page = ByteBuffer.wrap(it).order(LITTLE_ENDIAN).int })
			)
		)
		shadowOf(bluetoothDevice).setCreatedBond(true)
		shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED)
		shadowGatt.notifyConnection(address)
	}

	private fun onFrame(frame: ByteArray) {
		if (frame.size < 6) return
		val body = frame.copyOf(frame.size - 2)
		if (ByteBuffer.wrap(frame, frame.size - 2, 2).short != crc16(body)) return
		val buffer = ByteBuffer.wrap(body)
		val size = (buffer.get().toInt() and 0xFF) - 3
		val command = buffer.get().toInt()
		val id = buffer.short.toInt() and 0xFFFF
		if (buffer.remaining() != size) return
		when (command) {
			0x01 -> params[id] = ByteArray(size).also {
				buffer.get(it)
				if (id == CLEAR_LOG && it.contentEquals(byteArrayOf(1))) log.clear()
			}
			0x02 -> answer = frame(0x02, id, (params[id] ?: ByteArray(0)).copyOf(size))
		}
	}

	private fun frame(command: Int, id: Int, value: ByteArray): ByteArray {
		val buffer = ByteBuffer.allocate(value.size + 6)
			.put((value.size + 3).toByte()).put(command.toByte()).putShort(id.toShort()).put(value)
		return buffer.putShort(crc16(buffer.array().copyOf(value.size + 4))).array()
	}

	// Records past the end of the log read as erased flash
	private fun page(number: Int): ByteArray {
		val buffer = ByteBuffer.allocate(4 + RECORDS_A_PAGE * 8).order(LITTLE_ENDIAN).putInt(number)
		for (i in number * RECORDS_A_PAGE until (number + 1) * RECORDS_A_PAGE) buffer.put(log.getOrNull(i) ?: EMPTY_RECORD)
		return buffer.array()
	}

	private fun service(uuid: String, vararg characteristics: BluetoothGattCharacteristic) =
		BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
			characteristics.forEach { addCharacteristic(it) }
		}

	// What the app writes goes to `write`; what it reads comes from `read`
	@Suppress("OVERRIDE_DEPRECATION")
	private class Characteristic(
		uuid: String,
		properties: Int,
		private val read: () -> ByteArray = { ByteArray(0) },
		private val write: (ByteArray) -> Unit = {},
	) : BluetoothGattCharacteristic(uuid(uuid), properties, PERMISSION_READ or PERMISSION_WRITE) {
		// Unlike Android's BluetoothGattCharacteristic, whose setValue stores the bytes for
		// getValue, this one stores nothing: the bytes go to `write`, and it always returns true.
		override fun setValue(value: ByteArray?): Boolean {
			write(value ?: ByteArray(0))
			return true
		}

		// Each call asks `read` afresh, rather than returning the last value set as Android's
		// class does.
		override fun getValue(): ByteArray = read()
	}

	// Hands each callback of the stack to the app on the device's thread, after the call that caused it
	private inner class Radio(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
		// Out of range, the device's answers don't reach the app
		private fun deliver(callback: () -> Unit) {
			if (inRange) radio.execute(callback)
		}

		override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) connection = null
			deliver { app.onConnectionStateChange(gatt, status, newState) }
		}

		override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) =
			deliver { app.onMtuChanged(gatt, mtu, status) }

		override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) =
			deliver { app.onServicesDiscovered(gatt, status) }

		override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) =
			deliver { app.onCharacteristicWrite(gatt, characteristic, status) }

		override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
			deliver { app.onCharacteristicRead(gatt, characteristic, value, status) }
	}

	companion object {
		private const val CLEAR_LOG = 0x015F
		private const val GATT_CONN_TIMEOUT = 8
		private const val RECORDS_A_PAGE = 63

		val EMPTY_RECORD = ByteArray(8) { -1 }

		// A log record as the device keeps it: time (little-endian), flags, humidity, temperature, and the
		// angle (version 1) or an unused byte (version 0)
		fun record(time: Int, flags: Int, humidity: Int, temperature: Int, last: Int = 0): ByteArray =
			ByteBuffer.allocate(8).order(LITTLE_ENDIAN).putInt(time)
				.put(flags.toByte()).put(humidity.toByte()).put(temperature.toByte()).put(last.toByte()).array()

		// The scans the app runs now
		fun scanCallbacks(): Set<ScanCallback> = scanner().scanCallbacks

		// Each registration of a scan, in the order the app made them
		fun activeScans(): List<Any> = scanner().activeScans

		private fun scanner() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

		private fun uuid(short: String): UUID = UUID.fromString("$short-0000-1000-8000-00805F9B34FB")
	}
}
