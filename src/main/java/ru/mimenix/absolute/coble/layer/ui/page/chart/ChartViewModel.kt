/*
 * Turns the signal strength of devices reported by ScanService into line-chart and legend state
 * for the chart page. start clears every buffer and registers a scan callback that gives each new
 * address a legend color and stores its latest RSSI. update then runs updateState once a second,
 * which publishes the legend and advances every device's 30-sample history by one step before
 * rebuilding the chart. All three maps are keyed by device address and are shared between the scan
 * callback and the refresh loop.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.yml.charts.axis.AxisData
import co.yml.charts.common.model.Point
import co.yml.charts.ui.linechart.model.Line
import co.yml.charts.ui.linechart.model.LineChartData
import co.yml.charts.ui.linechart.model.LinePlotData
import co.yml.charts.ui.linechart.model.LineStyle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.mimenix.absolute.coble.layer.data.scan.ScanService
import java.util.Collections

class ChartViewModel(private val scanService: ScanService) : ViewModel() {
    companion object {
        /**
         * The palette is indexed modulo its size, so colors repeat after ten devices.
         */
        val colors = listOf(
            Color.Yellow,
            Color.LightGray,
            Color.Cyan,
            Color.Magenta,
            Color(200, 100, 10),
            Color(150, 200, 90),
            Color(10, 100, 200),
            Color(100, 110, 210),
            Color(200, 190, 90),
            Color(255, 200, 90),
        )
    }

    /**
     * colorIndex is incremented before use, so the first device gets LightGray (index 1), not
     * Yellow. It is not reset by start.
     */
    private var colorIndex = 0
    /**
     * Holds only the most recent RSSI per address; each chart tick samples it once.
     */
    private val actualRSSI = mutableMapOf<String, Int>()
    /**
     * Rolling window of 30 RSSI readings per address, oldest first.
     */
    private val data = mutableMapOf<String, IntArray>()
    private val recordMap = mutableMapOf<String, LegendRecord>()
    val state = MutableStateFlow(ChartState())
    val legendState = MutableStateFlow(Legend(emptyList()))

    fun updateState() {
        updateLegend()
        updateChart()
    }

    // Refreshes the chart once a second while the caller's coroutine is active
    suspend fun update() {
        // This loop never returns on its own; it stops only when the caller's coroutine is
        // cancelled at the delay.
        while (true) {
            updateState()
            delay(1000)
        }
    }

    fun start(): Job = viewModelScope.launch {
        actualRSSI.clear()
        recordMap.clear()
        data.clear()
        // The color record is created before the RSSI is stored, so updateChart can look up
        // recordMap for any address found in actualRSSI.
        scanService.startScan { device ->
            recordMap.computeIfAbsent(device.address) { _ ->
                LegendRecord(device.name, colors[++colorIndex % colors.size])
            }
            actualRSSI[device.address] = device.rssi
        }
    }

    fun stop(): Job = viewModelScope.launch {
        actualRSSI.clear()
        recordMap.clear()
        data.clear()
        scanService.stopScan()
    }

    private fun updateChart() {
        val lines = mutableListOf<Line>()
        actualRSSI.forEach { (address, rssi) ->
            // Keep the last 30 samples per device: drop the oldest, append the newest
            val samples =
                data.getOrDefault(address, IntArray(30)).toMutableList()
            // Rotating by -1 moves the oldest sample to the end, where it is overwritten. For
            // example, [a, b, c] becomes [b, c, a] and then [b, c, rssi].
            Collections.rotate(samples, -1)
            samples[samples.lastIndex] = rssi
            data[address] = samples.toIntArray()
            // The filter drops zero slots that were never filled, so a new device starts as one
            // point. A device that stops reporting repeats its last value on every tick.
            lines += Line(
                dataPoints = samples.mapIndexed { index, i ->
                    Point(index.toFloat(), i.toFloat())
                }.filter { it.y < 0 },
                lineStyle = LineStyle(
                    color = recordMap[address]!!.color,
                    lineWidth = 4.0f
                )
            )
        }
        // Horizontal grid lines every 10 dBm
        for (i in 0 downTo -100) {
            // Draws 11 lines, from 0 down to -100 dBm, across the full x range of 0 to 30.
            if (i % 10 == 0) {
                lines += Line(
                    dataPoints = listOf(
                        Point(0.0f, i.toFloat()),
                        Point(30.0f, i.toFloat())
                    ), lineStyle = LineStyle(color = Color.LightGray, lineWidth = 1.0f)
                )
            }
        }

        // Vertical grid lines every 5 samples
        for (i in 0..30) {
            // Draws 7 lines, at x = 0, 5, …, 30.
            if (i % 5 == 0) {
                lines += Line(
                    dataPoints = listOf(
                        Point(i.toFloat(), 0.0f),
                        Point(i.toFloat(), -100.0f),
                    ),
                    lineStyle = LineStyle(color = Color.LightGray, lineWidth = 1.0f)
                )
            }
        }

        state.update {
            it.copy(
                LineChartData(
                    linePlotData = LinePlotData(
                        lines = lines,
                    ),
                    xAxisData = AxisData.Builder()
                        .backgroundColor(Color.White)
                        .axisLineThickness(0.1.dp)
                        .axisLabelFontSize(8.sp)
                        .steps(30)
                        .labelData {
                            // Labels only every fifth step, from 0 to 30.
                            if (it % 5 == 0) it.toString() else ""
                        }
                        .axisStepSize(5.dp)
                        .build(),
                    yAxisData = AxisData.Builder()
                        .startPadding(20.dp)
                        .backgroundColor(Color.White)
                        .axisLineThickness(0.1.dp)
                        .axisLabelFontSize(8.sp)
                        .axisStepSize(10.dp)
                        .steps(100)
                        .labelData {
                            // The label counts downward from -100. Step 0 shows "-100", step 90
                            // shows "-10" and step 100 shows "-0".
                            if (it % 10 == 0) ("-" + (100 - it).toString()) else ""
                        }
                        .build()
                )
            )
        }
    }

    private fun updateLegend() {
        legendState.update {
            // Takes a fresh snapshot of recordMap, so later scan callbacks do not change a legend
            // that has already been published.
            Legend(recordMap.values.toList())
        }
    }
}
