/*
 * Draws a page with a scrollable legend beside a line chart, each redrawn from a state flow on
 * ChartViewModel. ChartPage calls start once on entering composition and update while needUpdate
 * is true. On leaving composition it clears needUpdate and calls stop.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.yml.charts.ui.linechart.LineChart
import kotlinx.coroutines.launch

@Composable
fun ChartPage(chartVM: ChartViewModel) {
    val scope = rememberCoroutineScope()
    var needUpdate by remember { mutableStateOf(value = true) }

    LaunchedEffect(Unit) { chartVM.start() }
    // Keyed on needUpdate, so this effect reruns whenever the flag changes. The update call runs
    // in the remembered scope, which lives until the page leaves composition rather than until the
    // key changes.
    LaunchedEffect(needUpdate) {
        scope.launch {
            if (needUpdate) chartVM.update()
        }
    }
    // Stop updating once the page leaves the composition
    DisposableEffect(Unit) {
        onDispose {
            needUpdate = false
            chartVM.stop()
        }
    }
    Row {
        Legend(chartVM)
        Chart(chartVM)
    }
}

@Composable
fun Chart(chartVM: ChartViewModel) {
    // collectAsState recomposes Chart on each emission of the state flow, handing the latest
    // lineChartData to LineChart.
    val state by chartVM.state.collectAsState()
    Surface(
        color = Color.White,
        contentColor = Color.White
    ) {
        LineChart(
            Modifier.background(Color.White),
            state.lineChartData
        )
    }
}

@Composable
fun Legend(chartVM: ChartViewModel) {
    val legendState by chartVM.legendState.collectAsState()
    // fillMaxWidth(0.3f) gives the legend 30% of the width the Row offers it, e.g. 108dp of 360dp.
    val modifier = Modifier
        .padding(8.dp)
        .fillMaxWidth(0.3f)
    LazyColumn(modifier) {
        items(legendState.records) { record ->
            LegendItem(record)
        }
    }
}

@Composable
fun LegendItem(record: LegendRecord) {
    // Centers the 12dp colour swatch against the name text so the two line up whatever the text
    // height.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(12.dp)
                .background(record.color)
        )
        Text(record.name, modifier = Modifier.padding(start = 4.dp))
    }
}
