/*
 * Shows a collapsible filter panel for the scan page, with a name filter and an RSSI filter.
 * Filters keeps only a local open/closed flag, toggled by tapping the bar. Each filter row reads
 * scanVM.scanState as Compose state and sends every edit back through the view model's setters, so
 * the values shown come from the view model rather than from local state.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.filters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

@Composable
fun Filters(scanVM: ScanViewModel) {
	// Kept with remember, so the flag starts closed and resets whenever Filters leaves the
	// composition; the view model never sees it.
	var showFilters by remember { mutableStateOf(false) }

	// The title string stays the same in both states; only the trailing state text switches
	// between the opened and closed resources.
	FilterBar(
		title = stringResource(R.string.filters_disabled_title),
		state = when (showFilters) {
			true  -> stringResource(R.string.filters_opened)
			false -> stringResource(R.string.filters_closed)
		},
		onClick = { showFilters = !showFilters }
	)
	// Both filter rows are composed only while the panel is open.
	if (showFilters) {
		ThickDivider()
		NameFilter(scanVM)
		ThickDivider()
		RssiFilter(scanVM)
	}
}

@Composable
private fun FilterBar(title: String, state: String, onClick: () -> Unit = {}) {
	Row(
		modifier = Modifier.fillMaxWidth()
			.clickable(onClick = onClick),
		verticalAlignment = Alignment.Top
	) {
		Text(title, modifier = Modifier.padding(vertical = 8.dp))
		// The weighted spacer takes the leftover width, pushing the state text to the right edge
		// of the row.
		Spacer(modifier = Modifier.weight(1f))
		Text(state, modifier = Modifier.padding(vertical = 8.dp))
	}
}

@Composable
private fun NameFilter(scanVM: ScanViewModel) {
	// collectAsState recomposes this row on each scanState emission.
	val state by scanVM.scanState.collectAsState()
	Box(
		modifier = Modifier.padding(bottom = 4.dp),
		contentAlignment = Alignment.TopStart
	) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			Text("Имя:")
			Column(
				modifier = Modifier
					.weight(1f)
					.padding(horizontal = 4.dp),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				// The field shows state.nameFilterValue, so typed text appears only after the view
				// model emits the updated value back.
				BasicTextField(
					state.nameFilterValue,
					modifier = Modifier
						.padding(vertical = 8.dp)
						.fillMaxWidth(),
					onValueChange = { scanVM.setNameFilterValue(it) }
				)
				ThickDivider()

			}
			// The switch and the text field write separate fields, so editing the name never
			// changes nameFilterActive.
			Switch(
				checked = state.nameFilterActive,
				onCheckedChange = { scanVM.setNameFilterActive(it) },
				colors = SwitchDefaults.colors(checkedThumbColor = Color.White)
			)
		}
	}
}

@Composable
private fun RssiFilter(scanVM: ScanViewModel) {
	val state by scanVM.scanState.collectAsState()
	Box(
		modifier = Modifier.padding(bottom = 4.dp),
		contentAlignment = Alignment.TopStart
	) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// The slider holds the magnitude; the label shows it as a negative RSSI
			Text("RSSI(${-state.rssiFilterValue.roundToInt()}):")
			// With 59 steps between 40 and 100 there are 61 stops one unit apart (40, 41, …, 100).
			// For example, 57.4 rounds to 57 and is labelled -57.
			Slider(
				state.rssiFilterValue,
				modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
				onValueChange = { scanVM.setRssiFilterValue(it) },
				valueRange = 40f..100f,
				steps = 59,
			)
			Switch(
				checked = state.rssiFilterActive,
				onCheckedChange = { scanVM.setRssiFilterActive(it) },
				colors = SwitchDefaults.colors(checkedThumbColor = Color.White)
			)
		}
	}
}
