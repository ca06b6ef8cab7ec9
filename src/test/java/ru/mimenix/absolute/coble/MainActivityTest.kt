/*
 * Checks the gates MainActivity shows before its main screen, then the bottom menu. The app asks
 * for permissions first and for Bluetooth only after them. The test answers each request itself
 * through Robolectric shadows.
 */
package ru.mimenix.absolute.coble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	@get:Rule
	val compose = createEmptyComposeRule()

	@After
	fun closeActivities() = closeLaunchedActivities()

	@Test
	fun permissionThenBluetoothGateLeadToMainScreen() {
		// Services are reset, Bluetooth is off and no permission is granted, so both gates apply.
		resetAppServices()
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(false)
		val scenario = launchMainActivity()

		// The Bluetooth prompt must not appear while permissions are still missing.
		compose.onNodeWithText("Включить Bluetooth").assertDoesNotExist()
		compose.onNodeWithText("Предоставить разрешения").performClick()
		scenario.onActivity { activity ->
			val request = shadowOf(activity).lastRequestedPermission
			assertTrue(request.requestedPermissions.toSet().containsAll(BLUETOOTH_PERMISSIONS.toSet()))
			shadowOf(app).grantPermissions(*request.requestedPermissions)
			// The shadow application grants the permissions before the result is delivered, so
			// checks made while handling it see them. A fresh IntArray is all zeros, and 0 is
			// PERMISSION_GRANTED.
			activity.onRequestPermissionsResult(
				request.requestCode, request.requestedPermissions,
				IntArray(request.requestedPermissions.size) // all PERMISSION_GRANTED
			)
		}

		compose.onNodeWithText("Предоставить разрешения").assertDoesNotExist()
		compose.onNodeWithText("Включить Bluetooth").performClick()
		scenario.onActivity { activity ->
			val request = shadowOf(activity).nextStartedActivityForResult
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
			// The adapter is switched on before RESULT_OK arrives, so the app finds Bluetooth
			// enabled when it handles the result.
			shadowOf(adapter).setEnabled(true)
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
		}

		compose.onNodeWithText("Включить Bluetooth").assertDoesNotExist()
		compose.onNodeWithText("Фильтры").assertExists()
		// The main screen opens on the Scan page: its name appears in the menu and in the top bar.
		compose.onAllNodesWithText("Сканирование").assertCountEquals(2)
	}

	@Test
	fun bottomMenuSwitchesPagesAndTitle() {
		launchReadyApp()
		// a page's name stands in the bottom menu, and once more in the top bar while it is chosen
		compose.onAllNodesWithText("Сканирование").assertCountEquals(2)
		compose.onNodeWithText("Фильтры").assertExists()

		compose.onNodeWithText("График").performClick()
		// The clickable menu item is the node that must be selected.
		compose.onNode(hasText("График") and hasClickAction()).assertIsSelected()
		compose.onAllNodesWithText("График").assertCountEquals(2)
		compose.onAllNodesWithText("Сканирование").assertCountEquals(1)
		compose.onNodeWithText("Фильтры").assertDoesNotExist()

		compose.onNodeWithText("Настройки").performClick()
		compose.onAllNodesWithText("Настройки").assertCountEquals(3) // menu, top bar, the page's heading
		compose.onAllNodesWithText("График").assertCountEquals(1)
		// "Время сканирования" is part of the Settings page's content.
		compose.onNodeWithText("Время сканирования").assertExists()

		compose.onNodeWithText("Сканирование").performClick()
		compose.onAllNodesWithText("Сканирование").assertCountEquals(2)
		compose.onNodeWithText("Фильтры").assertExists()
	}
}
