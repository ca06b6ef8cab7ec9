// Stand-in for YCharts (co.yml:ycharts, not served by the registry): what a line chart draws.
package co.yml.charts.ui.linechart.model

import androidx.compose.ui.graphics.Color
import co.yml.charts.axis.AxisData
import co.yml.charts.common.model.Point

data class LineChartData(val linePlotData: LinePlotData, val xAxisData: AxisData, val yAxisData: AxisData)

data class LinePlotData(val lines: List<Line>)

data class Line(val dataPoints: List<Point>, val lineStyle: LineStyle)

data class LineStyle(val color: Color = Color.Black, val lineWidth: Float = 8f)
