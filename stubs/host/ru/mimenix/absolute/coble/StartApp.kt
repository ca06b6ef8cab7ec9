// Start example (the host's part, not a test): launches MainActivity under Robolectric with the
// Bluetooth permissions granted and Bluetooth on, places two stand-in Vega devices ("Vega L" at -55 dBm,
// "Vega STAB" at -80 dBm) and a phone in range, and prints the texts that the screen shows once the
// scan has seen them.
// Run it with ./build.sh -Dtest=StartApp (surefire's default run leaves it out).
package ru.mimenix.absolute.coble

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
	@get:Rule
	val compose = createEmptyComposeRule()

	@Test
	fun start() {
		launchReadyApp()
		compose.waitForScan()
		devicesNearby().forEach { it.advertise() }
		compose.waitForText("Vega STAB")
		println("CoBLE screen:")
		compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
			.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
			.forEach { println("  $it") }
	}
}
