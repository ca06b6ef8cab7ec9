package ru.mimenix.absolute.coble

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.model.Device
import ru.mimenix.absolute.coble.stub.VegaDevice

@RunWith(RobolectricTestRunner::class)
class ScanPageTest {
	@get:Rule
	val compose = createEmptyComposeRule()

	@After
	fun closeActivities() = closeLaunchedActivities()

	/**
	 * Reads the color a text is drawn in: the GetTextLayoutResult action fills the list, and
	 * single() throws unless exactly one layout came back.
	 */
	private fun colorOf(text: String): Color {
		val layouts = mutableListOf<TextLayoutResult>()
		compose.onNodeWithText(text, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
		return layouts.single().layoutInput.style.color
	}

	@Test
	fun listsVegaDevicesStrongestFirstAndStopsAfterTheTimeout() {
		saveScanTimeout(2)
		launchReadyApp()
		compose.waitForScan()
		val started = System.currentTimeMillis()
		// Besides the nearby devices, this adds a weak VEGA TH at -95 and a nameless device at
		// -30; the expected list below keeps VEGA TH but not the nameless one, though it is
		// strongest, and orders rows by RSSI (-55, -80, -95).
		val devices = devicesNearby() + VegaDevice("VEGA TH", "C0:00:00:00:00:04", -95) + VegaDevice("", "C0:00:00:00:00:05", -30)
		devices.forEach { it.advertise() }

		compose.waitForText("Vega STAB")
		assertEquals(
			listOf(
				listOf("Vega L", "C0:00:00:00:00:01", "-55", " dBm"),
				listOf("Vega STAB", "C0:00:00:00:00:02", "-80", " dBm"),
				listOf("VEGA TH", "C0:00:00:00:00:04", "-95", " dBm"),
			),
			compose.scanList()
		)
		assertEquals(listOf(Color(0, 214, 183), Color(214, 174, 0), Color(255, 0, 0)), listOf("-55", "-80", "-95").map(::colorOf))

		// The scan must end by itself, with no scan callback left; the timeout saved is 2 s and
		// the clock starts only after the scan began, so 1.5 s is the lower bound the test allows.
		compose.waitUntil(10_000) { compose.waitForIdle(); VegaDevice.scanCallbacks().isEmpty() }
		assertTrue(System.currentTimeMillis() - started >= 1_500)
		compose.onNodeWithText("▶").performClick()
		compose.waitForScan()
		compose.onNodeWithText("■").performClick()
		compose.await { VegaDevice.scanCallbacks().isEmpty() }
		compose.onNodeWithText("▶").assertExists()
	}

	@Test
	fun filtersNarrowTheListWhileOn() {
		launchReadyApp()
		compose.waitForScan()
		devicesNearby().forEach { it.advertise() }
		compose.waitForText("Vega STAB")

		compose.onNodeWithText("Фильтры").performClick()
		// Typing stab keeps Vega STAB, so the name filter ignores case.
		compose.onNode(hasSetTextAction()).performTextInput("stab")
		compose.waitForIdle()
		assertEquals(listOf("Vega STAB"), compose.scanList().map { it[0] })
		compose.onAllNodes(isToggleable())[0].performClick() // name filter off
		assertEquals(listOf("Vega L", "Vega STAB"), compose.scanList().map { it[0] })

		// A slider value of 60 shows as a -60 dBm threshold, which lets Vega L (-55) through and
		// drops Vega STAB (-80).
		compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
			.performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
		compose.onNodeWithText("RSSI(-60):").assertExists()
		assertEquals(listOf("Vega L"), compose.scanList().map { it[0] })
		compose.onAllNodes(isToggleable())[1].performClick() // RSSI filter off
		assertEquals(listOf("Vega L", "Vega STAB"), compose.scanList().map { it[0] })
	}

	@Test
	fun filterRulesAtTheirEdges() {
		val scanVM = launchReadyApp().viewModel<ScanViewModel>()
		val bleDevice = devicesNearby()[0].bluetoothDevice
		// Only the name and RSSI vary; the address and BluetoothDevice come from the first nearby
		// device.
		fun shown(name: String, rssi: Int) = scanVM.filterDevice(Device(name, bleDevice.address, rssi, bleDevice))

		assertTrue(shown("Vega L", -100)) // both filters off
		// Setting a value switches its filter on, as the asserts that follow show; -60 passes a
		// threshold of 60 and -61 fails, so the bound is inclusive.
		scanVM.setRssiFilterValue(60f)
		assertTrue(shown("Vega L", -60))
		assertFalse(shown("Vega L", -61))
		scanVM.setNameFilterValue("stab")
		assertTrue(shown("Vega STAB", -60))
		assertFalse(shown("Vega STAB", -61)) // both on: both must pass
		assertFalse(shown("Vega L", -60))
		scanVM.setRssiFilterActive(false)
		assertTrue(shown("Vega STAB", -100))
		scanVM.setNameFilterActive(false)
		assertTrue(shown("Vega L", -100))
	}
}
