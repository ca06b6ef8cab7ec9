/*
 * Loads parameter maps with WebParamService and LocalParamService, then queries their groups,
 * subgroups and parameters. The device helper reuses Vega L's Bluetooth device under any name, so
 * the name alone picks the map.
 */
package ru.mimenix.absolute.coble

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.mimenix.absolute.coble.layer.data.param.LocalParamService
import ru.mimenix.absolute.coble.layer.data.param.WebParamService
import ru.mimenix.absolute.coble.model.Device
import ru.mimenix.absolute.coble.stub.ConfigurationServer

@RunWith(RobolectricTestRunner::class)
class ParamServiceTest {
	private fun device(name: String) = devicesNearby()[0].bluetoothDevice.let { Device(name, it.address, -55, it) }

	@Test
	fun webServiceFallsBackToTheCachedThenTheBundledMap() {
		resetAppServices()
		// The server is shut down before use, so fetching from its url fails.
		useConfigurationServer(ConfigurationServer().apply { shutdown() }.url) // the server is down
		val cached = File(ConfigurationServer.MAPS, "lbeacon_params.yaml").readText()
			.replace("- group: Основные", "- group: Из кэша\n    disabled: true")
		File(app.filesDir, "lbeacon_params.yaml").writeText(cached)
		WebParamService.init(app)
		val service = WebParamService.instance!!

		assertTrue(runBlocking { service.loadParams(device("Vega L")) })
		assertEquals(listOf("Из кэша", "Информация"), service.getGroupList())
		// Parameters take disabled from their group, dependent parameters included.
		assertEquals(true, service.getParam("Из кэша", "Радио", 19).disabled) // from its group
		assertEquals(true, service.getDependsParam("Из кэша", "Устройство", 18).disabled)
		assertEquals(true, service.getParam("Информация", "Сервис", 27).disabled) // from its subgroup

		// With the cache gone and the server down, the service falls back to the map whose groups
		// are "Основные" and "Информация".
		File(app.filesDir, "lbeacon_params.yaml").delete()
		assertTrue(runBlocking { service.loadParams(device("Vega L")) })
		assertEquals(listOf("Основные", "Информация"), service.getGroupList())
		assertEquals(false, service.getParam("Основные", "Радио", 19).disabled)
	}

	@Test
	fun localServiceLoadsTheBundledMapAlone() {
		resetAppServices()
		LocalParamService.init(app)
		val service = LocalParamService.instance!!

		// A name with spaces and capitals still finds the Vega STAB map.
		assertTrue(runBlocking { service.loadParams(device(" VEGA STAB ")) })
		assertEquals(listOf("Устройство", "Радио"), service.getSubGroupList("Основные"))
		// Parameters keep the order they have in the map.
		assertEquals(listOf(1008, 16, 17), service.getParamList("Основные", "Устройство").map { it.id })
		assertEquals("Период маяка, с", service.getDependsParam("Основные", "Устройство", 18).name)
		assertEquals(true, service.getParam("Информация", "Сервис", 27).disabled)
		assertEquals(false, service.getParam("Основные", "Радио", 19).disabled)
		// There is no map for Vega X, so loadParams returns false.
		assertFalse(runBlocking { service.loadParams(device("Vega X")) })
	}
}
