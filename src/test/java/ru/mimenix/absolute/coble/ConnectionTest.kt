/*
 * Runs the whole connection flow through MainActivity. connect launches the ready app, waits for
 * its scan, advertises a VegaDevice and taps its card, after which the app loads the device's
 * parameter map and reads its tabs. The tests compare what the tabs show with bytes put into the
 * device's params, edit values through the dialogs and check the bytes written back, and drive the
 * journal and firmware pages. Tests that call useConfigurationServer make the app fetch its map
 * from the ConfigurationServer, which is shut down after each test together with the activities.
 */
package ru.mimenix.absolute.coble

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import no.nordicsemi.android.dfu.DfuBaseService
import org.robolectric.Shadows.shadowOf
import ru.mimenix.absolute.coble.layer.service.DfuServiceImpl
import ru.mimenix.absolute.coble.layer.ui.MainActivity
import ru.mimenix.absolute.coble.stub.ConfigurationServer
import ru.mimenix.absolute.coble.stub.VegaDevice
import ru.mimenix.absolute.coble.stub.VegaDevice.Companion.record

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
	@get:Rule
	val compose = createEmptyComposeRule()

	private val server = ConfigurationServer()

	@After
	fun closeActivities() {
		closeLaunchedActivities()
		server.shutdown()
	}

	// Scans, taps the device and waits for the connection sheet's tabs
	private fun connect(device: VegaDevice): ActivityScenario<MainActivity> {
		val scenario = launchReadyApp()
		compose.waitForScan()
		device.advertise()
		compose.waitForText(device.name)
		compose.onNodeWithText(device.name).performClick()
		return scenario
	}

	// Answers the activity's next request for a result (a document or file picker) with `uri`
	private fun ActivityScenario<MainActivity>.pick(action: String, uri: Uri) {
		// Polls until the activity has started an activity for a result, since the picker opens
		// only after the click is handled. peek leaves the request in place for the next step to
		// take.
		compose.await { var asked = false; onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
		onActivity {
			val request = shadowOf(it).nextStartedActivityForResult
			assertEquals(action, request.intent.action)
			// RESULT_OK with the uri as data is the answer the picker would give.
			shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
		}
	}

	@Test
	fun connectsWithTheDownloadedMapAndDisconnectsOnClose() {
		useConfigurationServer(server.url)
		val vegaL = devicesNearby()[0]
		// Seconds taken before connecting, so that the clock the app writes can be bounded on both
		// sides.
		val before = System.currentTimeMillis() / 1000
		connect(vegaL)
		compose.waitForText("Информация")
		compose.onNodeWithText("Основные").assertExists()
		compose.onNodeWithText("Обновление").assertExists()

		// Exactly one request reached the server, and the downloaded map was stored in filesDir
		// byte for byte.
		assertEquals(1, server.requestCount)
		assertArrayEquals(File(ConfigurationServer.MAPS, "lbeacon_params.yaml").readBytes(), File(app.filesDir, "lbeacon_params.yaml").readBytes())
		// Parameter 1008 holds what the app wrote on connect. Read big-endian as epoch seconds, it
		// must lie between before and now.
		val clock = ByteBuffer.wrap(vegaL.params.getValue(1008)).int.toLong()
		assertTrue(clock in before..System.currentTimeMillis() / 1000)

		// Closing the sheet with Back must unbond the device and close its only GATT connection.
		Espresso.pressBack()
		compose.await { vegaL.bluetoothDevice.bondState == BluetoothDevice.BOND_NONE }
		assertTrue(shadowOf(shadowOf(vegaL.bluetoothDevice).bluetoothGatts.single()).isClosed)
		compose.onNodeWithText("Информация").assertDoesNotExist()
	}

	@Test
	fun unknownModelOrFailedConnectionEndsInTheErrorDialog() {
		useConfigurationServer(server.url)
		// The server has no map for Vega X, so loading parameters fails and the load error dialog
		// appears.
		connect(VegaDevice("Vega X", "C0:00:00:00:00:09", -50))
		compose.waitForText("Не удалось загрузить параметры для выбранного устройства")
		compose.onNodeWithText("OK").performClick()
		compose.onNodeWithText("Не удалось загрузить параметры для выбранного устройства").assertDoesNotExist()

		// Here the connection itself fails, which gives the generic error instead of the map
		// error.
		val vegaL = devicesNearby()[0].apply { acceptsConnections = false }
		vegaL.advertise()
		compose.waitForText("Vega L")
		compose.onNodeWithText("Vega L").performClick()
		compose.waitForText("Что-то пошло не так. Попробуйте снова")
		compose.onNodeWithText("OK").performClick()
		compose.onNodeWithText("Что-то пошло не так. Попробуйте снова").assertDoesNotExist()

		// A device that offers no configuration read gets its own message.
		val vegaS = VegaDevice("Vega S", "C0:00:00:00:00:04", -50).apply { offersConfigRead = false }
		vegaS.advertise()
		compose.waitForText("Vega S")
		compose.onNodeWithText("Vega S").performClick()
		compose.waitForText("Это устройство невозможно настроить через BLE")
	}

	@Test
	fun tabsShowTheParametersDecodedFromTheDevice() {
		val vegaL = devicesNearby()[0]
		vegaL.params.putAll(
			mapOf(
				16 to bytes(0xC0, 0xFF, 0xEE, 0, 0, 1), 17 to bytes(1), 18 to bytes(30), 19 to bytes(75), 20 to bytes(0xFB),
				21 to bytes(0x03, 0xE8), 22 to bytes(0xBE, 0xEF), 23 to bytes(0, 1, 0xC2, 0),
				24 to "VEGA-L01".toByteArray(), 25 to bytes(37), 26 to bytes(1, 2, 0x0A, 0xFF),
			)
		)
		connect(vegaL)
		// Waiting for "BEEF", parameter 22 in hex, waits for the first tab to be read.
		compose.waitForText("BEEF")
		val clock = Instant.ofEpochSecond(ByteBuffer.wrap(vegaL.params.getValue(1008)).int.toLong())
		// 03 E8 is 1000. 00 01 C2 00 is 115200, shown with its unit. 0xFB is -5. Mode 1 shows
		// "Маяк" and with it the dependent "Период маяка, с" at 30. The clock is shown as the
		// Instant text of parameter 1008.
		for (shown in listOf(clock.toString(), "C0:FF:EE:00:00:01", "Маяк", "Период маяка, с", "30", "75", "-5", "1000", "115200 бод"))
			compose.onNodeWithText(shown).assertExists()

		compose.onNodeWithText("Информация").performClick()
		compose.waitForText("VEGA-L01")
		// Byte 37 is shown as 3,7, and the four bytes of parameter 26 as hex.
		for (shown in listOf("3,7", "01020AFF"))
			compose.onNodeWithText(shown).assertExists()
	}

	// Taps a parameter, enters a value through its picker and writes it
	private fun edit(name: String, input: String) {
		compose.onNodeWithText(name).performClick()
		// The MAC dialog also has a disabled field with the current value, so only an enabled text
		// field can be the input.
		compose.onNode(hasSetTextAction() and isEnabled()).performTextReplacement(input)
	}

	@Test
	fun writesAnEditedParameterAndShowsItReadBack() {
		val vegaL = devicesNearby()[0].apply { params[19] = bytes(75) }
		connect(vegaL)
		compose.waitForText("Мощность, %")

		// After a valid write the dialog closes and the tab shows the value read back from the
		// device.
		edit("Мощность, %", "101") // out of [0; 100]
		compose.onNodeWithText("Записать").assertIsNotEnabled()
		// hasSetTextAction alone must match exactly one node here, so the power dialog has a
		// single text field.
		compose.onNode(hasSetTextAction()).performTextReplacement("42")
		compose.onNodeWithText("Записать").performClick()
		compose.waitForText("42")
		assertArrayEquals(bytes(42), vegaL.params[19])

		edit("MAC-адрес", "C0FFEE") // too short
		compose.onNodeWithText("Записать").assertIsNotEnabled()
		// Twelve hex digits make the six stored bytes, which the tab shows back with colons.
		compose.onNode(hasSetTextAction() and isEnabled()).performTextReplacement("C0FFEE000002")
		compose.onNodeWithText("Записать").performClick()
		compose.waitForText("C0:FF:EE:00:00:02")
		assertArrayEquals(bytes(0xC0, 0xFF, 0xEE, 0, 0, 2), vegaL.params[16])
	}

	@Test
	fun eachPickerWritesItsType() {
		val vegaL = devicesNearby()[0].apply { params[17] = bytes(1) }
		connect(vegaL)
		compose.waitForText("Период маяка, с")

		compose.onNodeWithText("Режим работы").performClick()
		compose.onNodeWithText("Выключен").performClick()
		compose.onNodeWithText("Записать").performClick()
		compose.waitForText("Выключен")
		// After mode 0 is written, the dependent period parameter is hidden.
		compose.onNodeWithText("Период маяка, с").assertDoesNotExist() // shown under "Маяк" only
		assertArrayEquals(bytes(0), vegaL.params[17])

		compose.onNodeWithText("Скорость обмена").performClick()
		compose.onNodeWithText("9600 бод").performClick()
		compose.onNodeWithText("Записать").performClick()
		compose.waitForText("9600 бод")
		// 9600 = 0x2580, in four big-endian bytes.
		assertArrayEquals(bytes(0, 0, 0x25, 0x80), vegaL.params[23])

		edit("Идентификатор сети", "cafe")
		compose.onNodeWithText("Записать").performClick()
		// Lowercase input is shown in uppercase and stored as CA FE.
		compose.waitForText("CAFE")
		assertArrayEquals(bytes(0xCA, 0xFE), vegaL.params[22])

		edit("Интервал, мс", "500")
		compose.onNodeWithText("Записать").performClick()
		compose.waitForText("500")
		// 500 = 0x01F4.
		assertArrayEquals(bytes(0x01, 0xF4), vegaL.params[21])
	}

	@Test
	fun journalShowsTheSummaryAndSavesTheCsv() {
		useConfigurationServer(server.url)
		// Version 1 records carry flags and an angle, and the journal shows an angle column for
		// them.
		val stab = devicesNearby()[1].apply { logVersion = 1 }
		// In the CSV, flag 0x01 sets out of bounds and 0x82 sets hit and light.
		stab.log += listOf(record(1_700_000_000, 0x01, 40, 20, 10), record(1_700_000_600, 0x82, 60, -5, -30), record(1_700_001_200, 0, 50, 25, 20))
		val scenario = connect(stab)
		compose.waitForText("Режим работы") // the first tab is read: the tabs are enabled
		compose.onNodeWithText("Журнал").performScrollTo().performClick()
		compose.onNodeWithText("Загрузить журнал").performClick()
		// 13℃ is the average temperature (20 - 5 + 25) / 3 = 13.33, cut to 13. Waiting for it
		// waits for the summary.
		compose.waitForText("13℃")
		// Minimum and maximum time, then humidity, temperature and angle values. The angle average
		// (10 - 30 + 20) / 3 = 0 gives "0°".
		for (shown in listOf("2023-11-14T22:13:20Z", "2023-11-14T22:33:20Z", "40%", "60%", "50%", "-5℃", "25℃", "-30°", "20°", "0°"))
			compose.onNodeWithText(shown).assertExists()

		val csv = ByteArrayOutputStream()
		val document = Uri.parse("content://documents/log.csv")
		shadowOf(app.contentResolver).registerOutputStream(document, csv)
		compose.onNodeWithText("Сохранить журнал в CSV").performClick()
		scenario.pick(Intent.ACTION_CREATE_DOCUMENT, document)
		// Waits until the app has written the file into the registered stream.
		compose.await { csv.size() > 0 }
		assertEquals(
			"time,out of bounds,hit,light,humidity,temperature,angle\n2023-11-14T22:13:20Z,true,false,false,40,20,10\n" +
				"2023-11-14T22:23:20Z,false,true,true,60,-5,-30\n2023-11-14T22:33:20Z,false,false,false,50,25,20\n",
			csv.toString()
		)

		stab.log.clear() // an empty version 0 log: time, humidity and temperature all "-"
		stab.logVersion = 0
		compose.onNodeWithText("Загрузить журнал").performClick()
		// Eight dashes: minimum and maximum time, then minimum, maximum and average of humidity
		// and of temperature. Version 0 has no angle.
		compose.await { compose.onAllNodesWithText("-").fetchSemanticsNodes().size == 2 + 3 + 3 }
		compose.onNodeWithText("Угол").assertDoesNotExist()
	}

	// What Nordic's DfuBaseService broadcasts while it updates the device
	private fun dfuProgress(address: String, percent: Int) =
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			Intent(DfuBaseService.BROADCAST_PROGRESS)
				.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
				.putExtra(DfuBaseService.EXTRA_DATA, percent)
		)

	@Test
	fun firmwareUpdateStartsTheDfuServiceAndShowsItsProgress() {
		useConfigurationServer(server.url)
		val vegaL = devicesNearby()[0]
		val scenario = connect(vegaL)
		compose.waitForText("Режим работы")
		compose.onNodeWithText("Обновление").performScrollTo().performClick()
		// "не выбран" stands for the file before one is picked. Tapping it asks for a file with
		// ACTION_GET_CONTENT.
		compose.onNodeWithText("не выбран").performClick()
		val zip = Uri.parse("content://downloads/vega_l_2.0.zip")
		scenario.pick(Intent.ACTION_GET_CONTENT, zip)
		compose.waitForText("vega_l_2.0.zip")
		compose.onNodeWithText("Обновить").performClick()

		compose.waitForText("0%")
		// The device is unbonded once the update starts.
		compose.await { vegaL.bluetoothDevice.bondState == BluetoothDevice.BOND_NONE }
		// The started service must be DfuServiceImpl, given the device's address and the picked
		// file's uri.
		val dfu = shadowOf(app).nextStartedService
		assertEquals(DfuServiceImpl::class.java.name, dfu.component!!.className)
		assertEquals(vegaL.address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
		@Suppress("DEPRECATION") assertEquals(zip, dfu.getParcelableExtra<Uri>(DfuBaseService.EXTRA_FILE_URI))
		dfuProgress(vegaL.address, 42)
		compose.waitForText("42%")
		dfuProgress(vegaL.address, DfuBaseService.PROGRESS_COMPLETED)
		// PROGRESS_COMPLETED makes the percentage disappear.
		compose.await { compose.onAllNodesWithText("42%").fetchSemanticsNodes().isEmpty() }
	}
}
