/*
 * Loads the journal of Vega STAB through a ScanViewModel built over a connectService connection.
 * The tests then check the CSV that getCSVLog builds and the summary in logLoadingState. Records
 * are read page by page, an empty record ends its page, and the log version decides which summary,
 * V0 or V1, gets filled.
 */
package ru.mimenix.absolute.coble

import android.bluetooth.BluetoothAdapter
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.layer.data.scan.ScanServiceImpl
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.stub.VegaDevice.Companion.EMPTY_RECORD
import ru.mimenix.absolute.coble.stub.VegaDevice.Companion.record

// The journal's records as ScanViewModel reads them from the device's pages
@RunWith(RobolectricTestRunner::class)
class JournalTest {
	private val stab = devicesNearby()[1]
	private lateinit var scanVM: ScanViewModel

	@Before
	fun connect() {
		val connectionService = connectService(stab)
		ScanServiceImpl.init(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
		// The view model gets the connected service and a fresh scan service, with no UI around
		// it.
		scanVM = ScanViewModel(WebParamService(app), ScanServiceImpl.instance!!, connectionService)
	}

	private fun csvLines(): List<String> {
		runBlocking { scanVM.loadLogPages() }
		// Drops the header line and the empty string after the CSV's final newline.
		return scanVM.getCSVLog()!!.lines().drop(1).dropLast(1)
	}

	@Test
	fun version0ReadsEveryFullPageAndStopsAPageAtAnEmptyRecord() {
		val start = 1_700_000_000
		// 63 records fill the first page, so reading goes on to the next page.
		stab.log += (0 until 63).map { record(start + it, 0, 50, 20) } // a full first page
		stab.log += listOf(record(0, 1, 41, -7), EMPTY_RECORD, record(start, 0, 99, 99)) // broken, empty, skipped

		val csv = csvLines()
		// 63 records plus the broken one make 64. The record after EMPTY_RECORD is never read.
		assertEquals(64, csv.size)
		assertEquals("1970-01-01T00:00:00Z,true,41,-7", csv.last()) // a broken record is kept
		val summary = scanVM.logLoadingState.value.summaryV0!!
		assertNull(scanVM.logLoadingState.value.summaryV1)
		// The broken record's time 0 becomes the minimum time.
		assertEquals(Instant.EPOCH, summary.minTime)
		assertEquals(Instant.ofEpochSecond(start + 62L), summary.maxTime)
		// Average humidity (63×50 + 41) / 64 = 49.86 gives 49, and temperature (63×20 - 7) / 64 =
		// 19.58 gives 19, so averages are cut to whole numbers.
		assertEquals(listOf(41, 50, 49), listOf(summary.minHumidity, summary.maxHumidity, summary.avgHumidity).map { it!!.value })
		assertEquals(listOf(-7, 20, 19), listOf(summary.minTemperature, summary.maxTemperature, summary.avgTemperature).map { it!!.value })
	}

	@Test
	fun version1FlagsBrokenAndEmptyRecords() {
		stab.logVersion = 1
		stab.log += listOf(
			record(1_700_000_000, 0x01, 40, 20, 10),
			record(1_700_000_060, 0x02, 50, 21, 20),
			record(1_700_000_120, 0x80, 60, 22, -30),
			record(1_700_000_180, 0x83, -1, -1, -3), // broken: no humidity and temperature
			EMPTY_RECORD,
			record(1_700_000_240, 0, 90, 90, 90),
		)

		// Flags 0x01, 0x02 and 0x80 map to out of bounds, hit and light, and 0x83 sets all three.
		// The record after EMPTY_RECORD is missing.
		assertEquals(
			listOf(
				"2023-11-14T22:13:20Z,true,false,false,40,20,10",
				"2023-11-14T22:14:20Z,false,true,false,50,21,20",
				"2023-11-14T22:15:20Z,false,false,true,60,22,-30",
				"2023-11-14T22:16:20Z,true,true,true,-1,-1,-3",
			),
			csvLines()
		)
		val summary = scanVM.logLoadingState.value.summaryV1!!
		// The broken record's -1 values enter the summary. Humidity 149 / 4 gives 37, temperature
		// 62 / 4 gives 15, and angle -3 / 4 gives 0, cut toward zero.
		assertEquals(listOf(-1, 60, 37), listOf(summary.minHumidity, summary.maxHumidity, summary.avgHumidity).map { it!!.value })
		assertEquals(listOf(-1, 22, 15), listOf(summary.minTemperature, summary.maxTemperature, summary.avgTemperature).map { it!!.value })
		assertEquals(listOf(-30, 20, 0), listOf(summary.minAngle, summary.maxAngle, summary.avgAngle).map { it!!.value })
	}
}
