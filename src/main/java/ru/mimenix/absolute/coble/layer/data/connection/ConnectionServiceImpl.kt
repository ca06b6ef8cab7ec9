/*
 * Talks to a BLE device over GATT: it connects, discovers a config service and an optional logger
 * service, then reads and writes parameters, sets the device clock, reads log pages and clears the
 * log. Each request frame is a length byte, a command byte, a big-endian 16-bit id, a payload and
 * a crc16 trailer. Frames are built in the shared writeBuffer, and replies land in the shared
 * readBuffer. A one-permit semaphore turns asynchronous GATT callbacks into blocking steps: a
 * request acquires it, the matching callback releases it, and the next acquire waits for that
 * callback. Connecting runs through connectGatt, onConnectionStateChange, requestMtu,
 * onMtuChanged, discoverServices and onServicesDiscovered, which finally calls onConnected.
 */
package ru.mimenix.absolute.coble.layer.data.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.net.MacAddress
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.mimenix.absolute.coble.layer.data.param.Param
import ru.mimenix.absolute.coble.util.crc16

/**
 * One object serves both as the service API and as its own GATT callback, so the suspend methods
 * and the Bluetooth callback threads share gatt, both buffers and the semaphore.
 */
@SuppressLint("MissingPermission")
class ConnectionServiceImpl private constructor(
	private val ctx: Context,
	private val bleAdapter: BluetoothAdapter
) : ConnectionService,
	BluetoothGattCallback() {
	/**
	 * Holds a process-wide instance; setInstance can replace or clear it, for example with null,
	 * after which init builds a new one.
	 */
	companion object {
		private var instance: ConnectionService? = null

		fun getInstance(): ConnectionService? = instance

		fun setInstance(service: ConnectionService?) {
			instance = service
		}

		/**
		 * Creates the instance only when none is stored, so later calls with another context or
		 * adapter are ignored.
		 */
		fun init(ctx: Context, bleAdapter: BluetoothAdapter) {
			if (getInstance() === null)
				setInstance(ConnectionServiceImpl(ctx, bleAdapter))
		}
	}

	/**
	 * Set on STATE_CONNECTED and cleared on disconnect or on a failed status; each command returns
	 * early while it is null.
	 */
	private var gatt: BluetoothGatt? = null

	/**
	 * Filled by onServicesDiscovered from matching UUID prefixes; they stay null if the service or
	 * characteristic is absent.
	 */
	private val versionCharacteristic = AtomicReference<BluetoothGattCharacteristic>()
	private val pageSelectorCharacteristic = AtomicReference<BluetoothGattCharacteristic>()
	private val pageReadCharacteristic = AtomicReference<BluetoothGattCharacteristic>()
	private val writeCharacteristic = AtomicReference<BluetoothGattCharacteristic>()
	private val readCharacteristic = AtomicReference<BluetoothGattCharacteristic>()
	/**
	 * Both buffers use ByteBuffer's default big-endian order, which sets the byte order of ids,
	 * shorts and ints in frames and replies.
	 */
	private val readBuffer = ByteBuffer.allocate(4096)
	private val writeBuffer = ByteBuffer.allocate(4096)

	/**
	 * Used as a handshake, not as a lock; the release sites first check availablePermits() == 0,
	 * so the count never rises above one.
	 */
	private val commandSemaphore = Semaphore(1)

	/**
	 * Replaced on each connect and invoked later from the GATT callbacks.
	 */
	private var onConnected: () -> Unit = {}
	private var onDisconnected: () -> Unit = {}
	private var onError: (String) -> Unit = {}

	/**
	 * Returns once connectGatt has been issued; the outcome arrives later through the stored
	 * onConnected, onDisconnected or onError.
	 */
	override suspend fun connect(
		deviceAddress: String,
		onConnected: () -> Unit,
		onDisconnected: () -> Unit,
		onError: (String) -> Unit
	) {
		withContext(Dispatchers.IO) {
			this@ConnectionServiceImpl.onConnected = onConnected
			this@ConnectionServiceImpl.onDisconnected = onDisconnected
			this@ConnectionServiceImpl.onError = onError
			try {
				val bleDevice = bleAdapter.getRemoteDevice(deviceAddress)
				// autoConnect is false and transport is LE; this object receives every callback
				// for the connection.
				bleDevice.connectGatt(ctx, false, this@ConnectionServiceImpl, TRANSPORT_LE)
			} catch (e: Exception) {
				onError(e.toString())
			}
		}
	}

	/**
	 * Only starts the disconnect; cleanup happens in onConnectionStateChange when
	 * STATE_DISCONNECTED arrives.
	 */
	override suspend fun disconnect() {
		withContext(Dispatchers.IO) {
			gatt?.disconnect()
		}
	}

	/**
	 * Sends a write frame for id 0x03f0 whose payload is the current UTC epoch second as a 4-byte
	 * int.
	 */
	override suspend fun syncTime() {
		withContext(Dispatchers.IO) {
			if (gatt == null) {
				return@withContext
			}

			writeBuffer.clear()

			// 0x07 is the length byte: a 4-byte payload plus 3 for the command byte and id, the
			// same rule used in prepareReading and prepareWriting.
			writeBuffer.put(0x07)
			writeBuffer.put(0x01)
			writeBuffer.putShort(0x03f0)

			// Truncated to Int so it fits the 4-byte field.
			val ts = Clock.systemUTC().instant().epochSecond.toInt()

			writeBuffer.putInt(ts)

			// The CRC covers every byte written so far, from the length byte through the payload.
			writeBuffer.putShort(crc16(writeBuffer.array().sliceArray(0..<writeBuffer.position())))

			write(writeBuffer.array().sliceArray(0..<writeBuffer.position()))
		}
	}

	/**
	 * Runs three steps on one permit: write the request frame, read the reply, then wait for the
	 * read callback before parsing readBuffer.
	 */
	override suspend fun readParam(param: Param): String =
		withContext(Dispatchers.IO) {
			if (gatt == null) {
				return@withContext ""
			}

			// Takes the permit; onCharacteristicWrite for the request frame gives it back.
			commandSemaphore.acquire()

			prepareReading(param)

			// Blocks until the request write is acknowledged, so the read below sees the device's
			// answer.
			commandSemaphore.acquire()
			read()

			// Waits for onCharacteristicRead to fill readBuffer, then puts the permit back so the
			// next command can proceed.
			commandSemaphore.acquire()
			if (commandSemaphore.availablePermits() == 0) {
				commandSemaphore.release()
			}

			parseReadResult(param)
		}

	override suspend fun writeParam(param: Param, newValue: String) {
		withContext(Dispatchers.IO) {
			if (gatt == null) {
				return@withContext
			}

			val data = prepareWriting(param, newValue)

			write(data)
		}
	}

	/**
	 * Returns the first reply byte as a signed Int, so a byte of 0x80 or above comes back
	 * negative.
	 */
	override suspend fun readVersion(): Int = withContext(Dispatchers.IO) {
		if (gatt == null) {
			return@withContext 0
		}

		commandSemaphore.acquire()
		// If gatt became null, the elvis branch releases the permit so the next acquire does not
		// block forever.
		gatt?.readCharacteristic(versionCharacteristic.get())
			?: run { if (commandSemaphore.availablePermits() == 0) commandSemaphore.release() }

		commandSemaphore.acquire()
		if (commandSemaphore.availablePermits() == 0) {
			commandSemaphore.release()
		}
		// The read callback leaves the position after the data, so it is reset to 0 before the
		// first byte is read.
		readBuffer.position(0)
		readBuffer.get().toInt()
	}

	/**
	 * Writes the page number to the selector characteristic, waits for the write acknowledgement,
	 * reads the page characteristic and waits for the reply.
	 */
	override suspend fun readPage(number: Int): ByteArray = withContext(Dispatchers.IO) {
		if (gatt == null) {
			return@withContext byteArrayOf()
		}

		// Only the low 8 bits of number are sent, followed by three zero bytes.
		commandSemaphore.acquire()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			gatt?.writeCharacteristic(
				pageSelectorCharacteristic.get(),
				byteArrayOf(number.toByte(), 0x00, 0x00, 0x00),
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
			)
				?: run {
					if (commandSemaphore.availablePermits() == 0) {
						commandSemaphore.release()
					}
				}
		} else {
			@Suppress("DEPRECATION") pageSelectorCharacteristic
				.get()
				.setValue(byteArrayOf(number.toByte(), 0x00, 0x00, 0x00))
			@Suppress("DEPRECATION") pageSelectorCharacteristic
				.get()
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
			@Suppress("DEPRECATION") gatt?.writeCharacteristic(pageSelectorCharacteristic.get())
				?: run {
					if (commandSemaphore.availablePermits() == 0) {
						commandSemaphore.release()
					}
				}
		}

		// Blocks until the selector write is acknowledged before requesting the page.
		commandSemaphore.acquire()
		gatt?.readCharacteristic(pageReadCharacteristic.get())
			?: run { if (commandSemaphore.availablePermits() == 0) commandSemaphore.release() }

		commandSemaphore.acquire()
		if (commandSemaphore.availablePermits() == 0) {
			commandSemaphore.release()
		}

		// The read callback leaves the position at the end of the received bytes, so flip limits
		// reading to that length.
		readBuffer.flip() // only the bytes the device sent

		// The leading 4-byte int is consumed here, so data holds only the bytes after it.
		val pageNumber = readBuffer.int
		val data = ByteArray(readBuffer.remaining())
		readBuffer.get(data, 0, data.size)
		readBuffer.clear()
		data
	}

	/**
	 * Sends the write frame 0x04, 0x01, id 0x015f, payload 0x01, then the CRC, straight to the
	 * write characteristic.
	 */
	override suspend fun clearLog() {
		withContext(Dispatchers.IO) {
			if (gatt == null) {
				return@withContext
			}

			writeBuffer.clear()

			writeBuffer.put(0x04)
			writeBuffer.put(0x01)
			writeBuffer.putShort(0x015f)
			writeBuffer.put(0x01)

			writeBuffer.putShort(crc16(writeBuffer.array().sliceArray(0..<writeBuffer.position())))

			val data = writeBuffer.array().sliceArray(0..<writeBuffer.position())

			// The permit is left held here; the next command's acquire waits until
			// onCharacteristicWrite releases it.
			commandSemaphore.acquire()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				gatt?.writeCharacteristic(
					writeCharacteristic.get(),
					data,
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				)
					?: run {
						if (commandSemaphore.availablePermits() == 0) {
							commandSemaphore.release()
						}
					}
			} else {
				@Suppress("DEPRECATION") writeCharacteristic.get().setValue(data)
				@Suppress("DEPRECATION") writeCharacteristic
					.get()
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
				@Suppress("DEPRECATION") gatt?.writeCharacteristic(writeCharacteristic.get())
					?: run {
						if (commandSemaphore.availablePermits() == 0) {
							commandSemaphore.release()
						}
					}
			}
		}
	}

	/**
	 * A non-success status tears the connection down whatever the newState is, reporting an error
	 * instead of calling onDisconnected.
	 */
	override fun onConnectionStateChange(
		gatt: BluetoothGatt?,
		status: Int,
		newState: Int
	) {
		// Releasing here wakes any command blocked on the semaphore, since no callback will follow
		// for it.
		if (status != GATT_SUCCESS) {
			onError("Что-то пошло не так. Попробуйте снова")
			gatt?.close()
			if (commandSemaphore.availablePermits() == 0) {
				commandSemaphore.release()
			}
			this.gatt = null
			return
		}

		when (newState) {
			BluetoothProfile.STATE_CONNECTED -> {
				this.gatt = gatt

				// Asking for a 512-byte MTU lets one write or read carry frames longer than the
				// default ATT size allows; discovery continues in onMtuChanged.
				this.gatt?.requestMtu(512)
					?: run {
						if (commandSemaphore.availablePermits() == 0) {
							commandSemaphore.release()
						}
					}
			}

			// close frees the client, and the release unblocks any command still waiting on a
			// callback.
			BluetoothProfile.STATE_DISCONNECTED -> {
				this.gatt?.close()
				if (commandSemaphore.availablePermits() == 0) {
					commandSemaphore.release()
				}
				this.gatt = null
				onDisconnected()
			}
		}
	}

	/**
	 * On success it starts service discovery; on failure it disconnects, or only releases the
	 * permit when no connection is stored.
	 */
	override fun onMtuChanged(
		gatt: BluetoothGatt?,
		mtu: Int,
		status: Int
	) {
		if (status != GATT_SUCCESS) {
			Log.e("CoBLE", "Cannot change MTU")

			this.gatt ?: run {
				if (commandSemaphore.availablePermits() == 0) {
					commandSemaphore.release()
				}
				return
			}

			this.gatt?.disconnect()
			return
		}

		Log.i("CoBLE", "MTU changed. New MTU size: $mtu")
		Log.i("CoBLE", "Discover services request")

		this.gatt ?: run {
			if (commandSemaphore.availablePermits() == 0) {
				commandSemaphore.release()
			}
			return
		}

		// Discovery runs only after the MTU exchange, so the two GATT operations are not in flight
		// at the same time.
		gatt?.discoverServices()
	}

	/**
	 * Matches services and characteristics by the first eight hex digits of their UUIDs,
	 * case-insensitively.
	 */
	override fun onServicesDiscovered(
		gatt: BluetoothGatt?,
		status: Int
	) {
		if (status != GATT_SUCCESS) {
			Log.e("CoBLE", "Cannot discover services")
			this.gatt ?: run {
				if (commandSemaphore.availablePermits() == 0) {
					commandSemaphore.release()
				}
				return
			}
			this.gatt?.disconnect()
			return
		}

		var configServiceFound = false

		this.gatt ?: run {
			if (commandSemaphore.availablePermits() == 0) {
				commandSemaphore.release()
			}
			return
		}

		// A return inside this inline forEach leaves onServicesDiscovered itself, so onConnected
		// is not called after any of the onError calls below.
		this.gatt?.services?.forEach { s ->
			// Config
			if (s.uuid.toString().startsWith("0000EA02", ignoreCase = true)) {
				configServiceFound = true
				Log.i("CoBLE", "Config Service Found: ${s.uuid}")
				s.characteristics.forEach { c ->
					if (c.uuid.toString().startsWith("0000EA05", ignoreCase = true)) {
						Log.i("CoBLE", "Write characteristic found")
						writeCharacteristic.set(c)
					} else if (c.uuid.toString().startsWith("0000EA03", ignoreCase = true)) {
						Log.i("CoBLE", "Read characteristic found")
						readCharacteristic.set(c)
					}
				}

				// The config service must expose both the write and read characteristics to be
				// usable.
				if (readCharacteristic.get() == null || writeCharacteristic.get() == null) {
					onError("Это устройство невозможно настроить через BLE")
					return
				}
				Log.i("CoBLE", "All Config Characteristics Found")
			} else if (s.uuid.toString().startsWith("0000FFE0", ignoreCase = true)) {
				Log.i("CoBLE", "Logger Service Found: ${s.uuid}")
				s.characteristics.forEach { c ->
					if (c.uuid.toString().startsWith("0000FFE1", ignoreCase = true)) {
						Log.i("CoBLE", "Version characteristic found")
						versionCharacteristic.set(c)
					} else if (c.uuid.toString().startsWith("0000FFE3", ignoreCase = true)) {
						Log.i("CoBLE", "Page selector characteristic found")
						pageSelectorCharacteristic.set(c)
					} else if (c.uuid.toString().startsWith("0000FFE2", ignoreCase = true)) {
						Log.i("CoBLE", "Page reader characteristic found")
						pageReadCharacteristic.set(c)
					}
				}
				// The logger service is optional, but when present all three of its
				// characteristics must be found.
				if (pageReadCharacteristic.get() == null || pageSelectorCharacteristic.get() == null || versionCharacteristic.get() == null) {
					onError("Не найдены все характеристики для управления журналом")
					return
				}
				Log.i("CoBLE", "All Logger Characteristics Found")
			}
		}

		// A device without the config service is rejected even when the logger service was found.
		if (!configServiceFound) {
			onError("Это устройство невозможно настроить через BLE")
			return
		}

		onConnected()
	}

	/**
	 * Releases regardless of status, so a failed write still unblocks the waiting command.
	 */
	override fun onCharacteristicWrite(
		gatt: BluetoothGatt?,
		characteristic: BluetoothGattCharacteristic?,
		status: Int
	) {
		if (commandSemaphore.availablePermits() == 0) {
			commandSemaphore.release()
		}
	}

	/**
	 * Path for Android releases below 13, where the data is taken from characteristic.value; clear
	 * then put leaves the position at the data length.
	 */
	@Deprecated(
		"Deprecated for Android 13+",
		ReplaceWith(
			"super.onCharacteristicRead(gatt, characteristic, status)",
			"android.bluetooth.BluetoothGattCallback"
		)
	)
	@Suppress("DEPRECATION")
	override fun onCharacteristicRead(
		gatt: BluetoothGatt?,
		characteristic: BluetoothGattCharacteristic?,
		status: Int
	) {
		readBuffer.clear()
		readBuffer.put(characteristic!!.value!!)
		if (commandSemaphore.availablePermits() == 0) {
			commandSemaphore.release()
		}
	}

	/**
	 * Android 13+ form, where the bytes arrive as value; readBuffer is filled the same way as in
	 * the older overload.
	 */
	override fun onCharacteristicRead(
		gatt: BluetoothGatt,
		characteristic: BluetoothGattCharacteristic,
		value: ByteArray,
		status: Int
	) {
		readBuffer.clear()
		readBuffer.put(value)
		if (commandSemaphore.availablePermits() == 0) {
			commandSemaphore.release()
		}
	}

	/**
	 * Builds a read request with command byte 0x02 and a zero-filled payload of the parameter's
	 * size, then writes it to readCharacteristic, not writeCharacteristic.
	 */
	private fun prepareReading(param: Param) {
		val paramSize = detectParamSize(param)

		writeBuffer.clear()

		// For a short parameter, size 2, the length byte is 5 and the frame is 7 bytes including
		// the CRC.
		writeBuffer.put((paramSize + 3).toByte())
		writeBuffer.put(0x02)
		writeBuffer.putShort(param.id!!.toShort())
		writeBuffer.put(ByteArray(paramSize))
		writeBuffer.putShort(crc16(writeBuffer.array().sliceArray(0..<writeBuffer.position())))

		val data = writeBuffer.array().sliceArray(0..<writeBuffer.position())

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Gives the permit back when the connection is gone, so readParam's next acquire does
			// not hang.
			gatt ?: run { if (commandSemaphore.availablePermits() == 0) commandSemaphore.release(); return }

			gatt?.writeCharacteristic(
				readCharacteristic.get(),
				data,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
			)
		} else {
			@Suppress("DEPRECATION") readCharacteristic.get().setValue(data)
			@Suppress("DEPRECATION") readCharacteristic
				.get()
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

			gatt ?: run { if (commandSemaphore.availablePermits() == 0) commandSemaphore.release(); return }

			@Suppress("DEPRECATION") gatt?.writeCharacteristic(readCharacteristic.get())
		}
	}

	/**
	 * On a null gatt the permit is released, so readParam's third acquire returns at once and
	 * parses whatever readBuffer holds.
	 */
	private fun read() {
		gatt?.readCharacteristic(readCharacteristic.get())
			?: run { if (commandSemaphore.availablePermits() == 0) commandSemaphore.release() }
	}

	/**
	 * Reply layout mirrors the request: length, code and id are read only to move past them, then
	 * the typed value, then the CRC.
	 */
	private fun parseReadResult(param: Param): String {
		readBuffer.position(0)

		val length = readBuffer.get()
		val code = readBuffer.get()
		val id = readBuffer.short

		// Each reader advances readBuffer by its own width, so the CRC read below lands after the
		// value.
		val stringValue = when (param.type) {
			"int" -> readInt(param)
			"mac" -> readMac()
			"byte" -> readByte(param)
			"short" -> readShort(param)
			"datetime" -> readDatetime()
			"string" -> readString(param)
			"byteArray" -> readByteArray(param)
			else -> "unknown type (${param.type})"
		}

		readBuffer.short // read crc, but we ignore it

		return stringValue
	}

	/**
	 * raw is the signed byte; value is its unsigned form, for example byte 0xFF gives raw -1 and
	 * value 255.
	 */
	private fun readByte(param: Param): String {
		val raw = readBuffer.get().toInt()
		val value = raw.mod(256)
		return if (param.values.isNullOrEmpty()) {
			if (param.format == "hex") {
				String.format("%02X", value)
			} else if (param.factor != null && param.precision != null) {
				// With factor 10 and precision 1, value 123 prints as "12,3": integer part 12,
				// remainder 3 padded to one digit.
				String.format("%d,%0${param.precision}d", value / param.factor!!, value.mod(param.factor!!))
			} else if (param.signed == true) {
				raw.toString()
			} else {
				value.toString()
			}
		} else {
			param.getParamNameByValue(value, raw)
		}
	}

	/**
	 * Ids 0x138 and 0x139 are read little-endian; the order is restored right after so later reads
	 * stay big-endian.
	 */
	private fun readShort(param: Param): String {
		if (param.id == 0x138 || param.id == 0x139) {
			readBuffer.order(ByteOrder.LITTLE_ENDIAN)
		}

		val raw = readBuffer.short.toInt()

		if (param.id == 0x138 || param.id == 0x139) {
			readBuffer.order(ByteOrder.BIG_ENDIAN)
		}

		// Converts to unsigned, for example raw -2 becomes 65534.
		val value = raw.mod(65536)

		return if (param.values.isNullOrEmpty()) {
			if (param.format == "hex") {
				String.format("%04X", value)
			} else if (param.factor != null && param.precision != null) {
				String.format("%d,%0${param.precision}d", value / param.factor!!, value.mod(param.factor!!))
			} else if (param.signed == true) {
				raw.toString()
			} else {
				value.toString()
			}
		} else {
			param.getParamNameByValue(value, raw)
		}
	}

	/**
	 * Ints have no signed or unsigned switch and are passed as both arguments to the value-name
	 * lookup.
	 */
	private fun readInt(param: Param): String {
		val value = readBuffer.int

		return if (param.values.isNullOrEmpty()) {
			if (param.format == "hex") {
				String.format("%08X", value)
			} else if (param.factor != null && param.precision != null) {
				String.format("%d,%0${param.precision}d", value / param.factor!!, value.mod(param.factor!!))
			} else {
				value.toString()
			}
		} else {
			param.getParamNameByValue(value, value)
		}
	}

	/**
	 * Reads seconds since the epoch and prints an ISO-8601 UTC instant.
	 */
	private fun readDatetime(): String {
		val value = readBuffer.getInt()
		return Instant.ofEpochSecond(value.toLong()).toString()
	}

	/**
	 * Produces six colon-separated hex pairs; %02X formats a negative Byte as its unsigned value,
	 * so -1 prints as FF.
	 */
	private fun readMac(): String {
		val bytes = ByteArray(6)
		readBuffer.get(bytes)

		val stringBuilder = StringBuilder(bytes.size * 3)
		for (b in bytes) {
			if (stringBuilder.isNotEmpty()) {
				stringBuilder.append(':')
			}
			stringBuilder.append(String.format("%02X", b))
		}

		return stringBuilder.toString()
	}

	/**
	 * Reads exactly param.size bytes, so any padding bytes the device sends become part of the
	 * string.
	 */
	private fun readString(param: Param): String {
		val stringByteValue = ByteArray(param.size!!)
		readBuffer.get(stringByteValue)
		return stringByteValue.toString(Charsets.UTF_8)
	}

	private fun readByteArray(param: Param): String {
		val value = ByteArray(param.size!!)
		readBuffer.get(value)

		val stringBuilder = StringBuilder()
		for (b in value) {
			stringBuilder.append(String.format("%02X", b))
		}

		return stringBuilder.toString()
	}

	/**
	 * Builds a write frame with command byte 0x01; the payload encoding mirrors the matching
	 * reader in parseReadResult.
	 */
	private fun prepareWriting(param: Param, newValue: String): ByteArray {
		val paramSize = detectParamSize(param)

		writeBuffer.clear()

		// The length byte comes from detectParamSize, so it covers the declared size even when the
		// type branch writes a different number of bytes.
		writeBuffer.put((paramSize + 3).toByte())
		writeBuffer.put(0x01)
		writeBuffer.putShort(param.id!!.toShort())

		// Only int, mac, byte and short write a payload; datetime and any other type leave the
		// frame with no value before the CRC.
		when (param.type!!) {
			"int" -> writeBuffer.putInt(param.getParamValueByName(newValue))
			"mac" -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					writeBuffer.put(
						MacAddress.fromString(newValue).toByteArray()
					)
				} else {
					// MacAddress is unavailable below Android 9: the bytes are parsed from AA:BB:CC:DD:EE:FF
					writeBuffer.put(newValue.split(":").map { it.toInt(16).toByte() }.toByteArray())
				}
			}
			"byte" -> {
				run just@{
					param.values?.run {
						if (size > 0) {
							writeBuffer.put(param.getParamValueByName(newValue).toByte())
							return@just
						}
					}
					// A named value list takes priority; otherwise hex text, a factor-scaled
					// "whole,fraction" string or decimal text is parsed, and toByte keeps only the
					// low 8 bits.
					@OptIn(ExperimentalStdlibApi::class) val unsignedValue = if (param.format == "hex") {
						newValue.hexToByte(HexFormat.UpperCase)
					} else if (param.factor != null && param.precision != null) {
						// "12,3" with factor 10 gives 12 * 10 + 3 = 123; without a comma the
						// fraction counts as 0.
						val units=newValue.split(",")
						(units[0].toInt()*param.factor!!+(units.getOrNull(1)?.toInt() ?: 0)).toByte()
					}
					else {
						if (param.signed == true) {
							newValue.toByte()
						} else {
							newValue.toUByte().toByte()
						}
					}
					writeBuffer.put(unsignedValue)
				}
			}
			"short" -> {
				run just@{
					param.values?.run {
						if (size > 0) {
							writeBuffer.putShort(param.getParamValueByName(newValue).toShort())
							return@just
						}
					}
					@OptIn(ExperimentalStdlibApi::class)
					val unsignedValue=if (param.format == "hex") {
						newValue.hexToShort(HexFormat.UpperCase)
					} else if (param.factor != null && param.precision != null) {
						// Same scaling as for bytes, truncated to 16 bits, for example "300,5"
						// with factor 100 gives 30005.
						val units=newValue.split(",")
						(units[0].toInt()*param.factor!!+(units.getOrNull(1)?.toInt() ?: 0)).toShort()
					}
					else {
						if (param.signed == true) {
							newValue.toShort()
						} else {
							newValue.toUShort().toShort()
						}
					}
					writeBuffer.putShort(unsignedValue)
				}
			}
			"datetime" -> {

			}
		}
		// The CRC spans the whole frame built so far, from the length byte through the value.
		writeBuffer.putShort(crc16(writeBuffer.array().sliceArray(0..<writeBuffer.position())))

		return writeBuffer.array().sliceArray(0..<writeBuffer.position())
	}

	/**
	 * Sends a finished frame to writeCharacteristic; the permit taken here is given back by
	 * onCharacteristicWrite or by the elvis branches when gatt is null.
	 */
	private fun write(data: ByteArray) {
		gatt ?: return

		// Blocks while an earlier command still holds the permit, so writes are serialised behind
		// outstanding GATT operations.
		commandSemaphore.acquire()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			gatt?.writeCharacteristic(
				writeCharacteristic.get(),
				data,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
			)
				?: run {
					if (commandSemaphore.availablePermits() == 0) {
						commandSemaphore.release()
					}
				}
		} else {
			@Suppress("DEPRECATION") writeCharacteristic.get().setValue(data)
			@Suppress("DEPRECATION") writeCharacteristic
				.get()
				.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
			@Suppress("DEPRECATION") gatt?.writeCharacteristic(writeCharacteristic.get())
				?: run {
					if (commandSemaphore.availablePermits() == 0) {
						commandSemaphore.release()
					}
				}
		}
	}

	/**
	 * An explicit param.size overrides the type's width; an unknown type with no size gives 0,
	 * meaning an empty payload and a length byte of 3.
	 */
	private fun detectParamSize(param: Param): Int {
		param.size?.run {
			return this
		}
		return when (param.type!!) {
			"int" -> 4
			"mac" -> 6
			"byte" -> 1
			"short" -> 2
			"datetime" -> 4
			else -> 0
		}
	}
}
