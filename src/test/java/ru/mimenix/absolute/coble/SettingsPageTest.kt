/*
 * Checks the settings page under Robolectric: picking a scan timeout in its dialog must close the
 * dialog, show the new value and store it in the app's shared preferences. Each support entry must
 * start an intent, an email chooser and a dial intent, which the test reads back from the
 * activity's shadow.
 */
package ru.mimenix.absolute.coble

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
	@get:Rule
	val compose = createEmptyComposeRule()

	@After
	fun closeActivities() = closeLaunchedActivities()

	@Test
	fun savesTheScanTimeoutAndReachesSupport() {
		val scenario = launchReadyApp()
		compose.onNodeWithText("Настройки").performClick()
		compose.onNodeWithText("60 секунд").performClick()
		// Clicking the current value opens the dialog, which offers six choices.
		compose.onAllNodesWithText("секунд", substring = true).assertCountEquals(1 + 6) // the page and the dialog
		compose.onNodeWithText("90 секунд").performClick()

		compose.onAllNodesWithText("секунд", substring = true).assertCountEquals(1)
		compose.onNodeWithText("90 секунд").assertExists()
		// The stored timeout is read under the keys that the app's resources name; the default of
		// 0 makes a missing value fail the assert.
		val prefs = app.getSharedPreferences(app.getString(R.string.settings_file_key), Context.MODE_PRIVATE)
		assertEquals(90, prefs.getInt(app.getString(R.string.scan_timeout_key), 0))

		compose.onNodeWithText("Техническая поддержка").performClick()
		compose.onNodeWithText("Электронная почта").performClick()
		scenario.onActivity { activity ->
			val chooser = shadowOf(activity).nextStartedActivity // the latest first
			assertEquals(Intent.ACTION_CHOOSER, chooser.action)
			// The chooser carries the email intent in EXTRA_INTENT.
			@Suppress("DEPRECATION") val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
			assertEquals(Intent.ACTION_SEND, email.action)
			assertArrayEquals(arrayOf("support@company.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
			// The dial intent was started before the email chooser, so it comes second.
			val dial = shadowOf(activity).nextStartedActivity
			assertEquals(Intent.ACTION_DIAL, dial.action)
			assertEquals(Uri.parse("tel:8-800-000-00-00"), dial.data)
		}
	}
}
