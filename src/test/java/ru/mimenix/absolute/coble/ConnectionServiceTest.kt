/*
 * Writes and reads parameters through a ConnectionService connected to a VegaDevice. Each check
 * compares the bytes the device stores under the parameter's id in its params map with the
 * expected encoding. Errors given to onError are queued, so a test can wait for one with a
 * timeout. connect runs before every test, so each test starts with a live link.
 */
package ru.mimenix.absolute.coble

import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mimenix.absolute.coble.layer.data.connection.ConnectionService
import ru.mimenix.absolute.coble.layer.data.param.Param
import ru.mimenix.absolute.coble.layer.data.param.ParamValue
import ru.mimenix.absolute.coble.stub.VegaDevice

// The encodings that the edit dialog's pickers don't reach, written to and read from the stand-in device
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
	private val vega = devicesNearby()[0]
	private lateinit var service: ConnectionService
	private val errors = LinkedBlockingQueue<String>()

	@Before
	fun connect() {
		service = connectService(vega) { errors += it }
	}

	// Writes the value, checks the device's bytes, and reads it back
	private fun roundTrip(param: Param, value: String, expected: ByteArray) {
		runBlocking { service.writeParam(param, value) }
		assertArrayEquals(expected, vega.params[param.id])
		// Reading back must give the exact string that was written, so for each case formatting
		// and parsing undo each other.
		assertEquals(value, runBlocking { service.readParam(param) })
	}

	private fun read(param: Param, stored: ByteArray): String {
		vega.params[param.id!!] = stored
		return runBlocking { service.readParam(param) }
	}

	/**
	 * Two named values, 0 and 1. A stored byte outside this list has no name to show.
	 */
	private val mode = mutableListOf(ParamValue(0, "Выключен", null), ParamValue(1, "Маяк", 18))

	@Test
	fun bytes() {
		// Signed -5 is stored as 0xFB. Hex format gives two hex digits. With factor 10 and
		// precision 1, "3,7" becomes 37, with a comma as the decimal separator.
		roundTrip(Param(id = 20, type = "byte", signed = true), "-5", bytes(0xFB))
		roundTrip(Param(id = 21, type = "byte", format = "hex"), "AB", bytes(0xAB))
		roundTrip(Param(id = 22, type = "byte", factor = 10, precision = 1), "3,7", bytes(37))
		// No entry of mode has value 7, so the read yields the unknown-value text.
		assertEquals("unknown value (7, 7)", read(Param(id = 17, type = "byte", values = mode), bytes(7)))
	}

	@Test
	fun shorts() {
		// -2 in two big-endian bytes is FF FE. 12,05 × 100 = 1205 = 0x04B5. "Маяк" writes its
		// value 1 as 00 01.
		roundTrip(Param(id = 31, type = "short", signed = true), "-2", bytes(0xFF, 0xFE))
		roundTrip(Param(id = 33, type = "short", factor = 100, precision = 2), "12,05", bytes(0x04, 0xB5))
		roundTrip(Param(id = 34, type = "short", values = mode), "Маяк", bytes(0, 1))
		// 0x138 and 0x139 are little-endian on the device; the others big-endian
		assertEquals("258", read(Param(id = 0x138, type = "short"), bytes(2, 1)))
		assertEquals("3", read(Param(id = 0x139, type = "short"), bytes(3, 0)))
		// The same bytes 02 01 read as 0x0102 = 258 under id 0x138, and big-endian as 2×256+1 =
		// 513 under id 35.
		assertEquals("513", read(Param(id = 35, type = "short"), bytes(2, 1)))
	}

	@Test
	fun ints() {
		// 0x12345678 = 305419896 in decimal. Hex format prints the same four bytes as 12345678.
		assertEquals("305419896", read(Param(id = 40, type = "int"), bytes(0x12, 0x34, 0x56, 0x78)))
		assertEquals("12345678", read(Param(id = 41, type = "int", format = "hex"), bytes(0x12, 0x34, 0x56, 0x78)))
	}

	// The device leaves while connected: the link times out, the app is told, and a later command ends at once
	@Test
	fun aLinkLostWithATimeoutEndsTheConnection() {
		vega.leave()
		assertEquals("Что-то пошло не так. Попробуйте снова", errors.poll(5, TimeUnit.SECONDS))
		// The read runs on another thread, so a read that never ends fails at the five-second get
		// instead of blocking the test thread. Once the link is gone it returns "".
		val read = CompletableFuture.supplyAsync { runBlocking { service.readParam(Param(id = 19, type = "byte")) } }
		assertEquals("", read.get(5, TimeUnit.SECONDS))
	}

	@Test
	fun clearLogEmptiesTheDeviceLog() {
		vega.log += VegaDevice.record(1_700_000_000, 0, 40, 20)
		runBlocking { service.clearLog() }
		assertEquals(emptyList<ByteArray>(), vega.log)
	}
}
