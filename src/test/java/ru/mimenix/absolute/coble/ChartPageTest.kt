/*
 * Drives the Chart page inside MainActivity and inside a bare ComponentActivity, advertising
 * VegaDevice packets and advancing Compose's main clock so the page takes its samples. Each test
 * checks ChartViewModel directly. Its legend records give the devices shown, and its line chart
 * data holds their lines in legend order. In the activity tests, openChart has to finish first,
 * because the page samples only while its own scan is registered.
 */
package ru.mimenix.absolute.coble

import android.bluetooth.BluetoothAdapter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import co.yml.charts.common.model.Point
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mimenix.absolute.coble.layer.data.scan.ScanServiceImpl
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartPage
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartViewModel
import ru.mimenix.absolute.coble.stub.VegaDevice

// A value that the page sits under: changing it recomposes everything beneath it
private val LocalParentValue = staticCompositionLocalOf { 0 }

@RunWith(RobolectricTestRunner::class)
class ChartPageTest {
	@get:Rule
	val compose = createEmptyComposeRule()

	@After
	fun closeActivities() = closeLaunchedActivities()

	/**
	 * Only the first lines, as many as there are legend records, count as device lines. Entries of
	 * the line list past that count take part in no comparison.
	 */
	private fun ChartViewModel.deviceLines() =
		state.value.lineChartData.linePlotData.lines.take(legendState.value.records.size)

	// Opens the Chart page and waits for its own scan (the Scan page's has stopped)
	private fun openChart(): ChartViewModel {
		val chartVM = launchReadyApp().viewModel<ChartViewModel>()
		compose.waitForScan()
		// A snapshot of the Scan page's scans, so that waitForNewScan can tell the Chart page's
		// scan apart from them.
		val scanPageScans = VegaDevice.activeScans()
		compose.onNodeWithText("График").performClick()
		compose.waitForNewScan(scanPageScans)
		return chartVM
	}

	@Test
	fun drawsEachVegaDeviceRssiWhileOpen() {
		val chartVM = openChart()
		val (vegaL, vegaStab, phone) = devicesNearby()
		// Phone is advertised too, to show that a device whose name is not a Vega model gets
		// neither a legend entry nor a line.
		listOf(vegaL, vegaStab, phone).forEach { it.advertise() }
		compose.mainClock.advanceTimeBy(1_000)

		compose.onNodeWithText("Vega L").assertExists()
		compose.onNodeWithText("Vega STAB").assertExists()
		compose.onNodeWithText("Phone").assertDoesNotExist()
		val records = chartVM.legendState.value.records
		// Position by position, each legend record's colour equals the colour of its line.
		assertEquals(records.map { it.color }, chartVM.deviceLines().map { it.lineStyle.color })

		vegaL.rssi = -70
		vegaL.advertise()
		compose.mainClock.advanceTimeBy(1_000)
		val vegaLLine = chartVM.deviceLines()[records.indexOfFirst { it.name == "Vega L" }]
		// Each second of clock adds one sample. The first second gives -55, and the second, after
		// the new RSSI, gives -70.
		assertEquals(listOf(-55f, -70f), vegaLLine.dataPoints.map { it.y })

		compose.onNodeWithText("Настройки").performClick()
		// Leaving the page for Settings must unregister the page's scan.
		compose.await { VegaDevice.scanCallbacks().isEmpty() }
	}

	@Test
	fun keepsTheLastThirtySamplesOfADevice() {
		val chartVM = openChart()
		val vegaL = devicesNearby()[0]
		vegaL.advertise()
		// Five seconds at -55 put five samples in the history. The next thirty seconds at -70 push
		// all of them out.
		compose.mainClock.advanceTimeBy(5_000)
		vegaL.rssi = -70
		vegaL.advertise()
		compose.mainClock.advanceTimeBy(30_000)

		val points = chartVM.deviceLines().single().dataPoints
		// With no new advertisement, each second repeats the last RSSI. The history keeps 30
		// samples with x renumbered from 0, so after 35 samples the points are x 0..29, all at
		// -70.
		assertEquals((0 until 30).map { Point(it.toFloat(), -70f) }, points)
	}

	@Test
	fun keepsItsHistoryWhenItsParentRecomposes() {
		resetAppServices()
		shadowOf(app).grantPermissions(*BLUETOOTH_PERMISSIONS)
		ScanServiceImpl.init(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
		// The view model is built by hand over the scan service, so one object outlives every
		// recomposition of the page hosted outside MainActivity.
		val chartVM = ChartViewModel(ScanServiceImpl.instance!!)
		val parentValue = mutableIntStateOf(0)
		ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
			scenario.onActivity {
				it.setContent { CompositionLocalProvider(LocalParentValue provides parentValue.intValue) { ChartPage(chartVM) } }
			}
			compose.waitForScan()
			devicesNearby()[0].advertise()
			compose.mainClock.advanceTimeBy(1_000)
			// Changing the provided value recomposes ChartPage between the first and the second
			// sample.
			parentValue.intValue++
			compose.waitForIdle()
			compose.mainClock.advanceTimeBy(1_000)

			compose.onNodeWithText("Vega L").assertExists()
			// Two samples of -55 show that the recomposition neither cleared the history nor
			// restarted it.
			assertEquals(listOf(-55f, -55f), chartVM.deviceLines().single().dataPoints.map { it.y })
		}
	}
}
