// Stand-in for YCharts (co.yml:ycharts, not served by the registry): draws every line's points scaled
// into the canvas, the axes, and the labels that each axis' labelData gives for its steps.
package co.yml.charts.ui.linechart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import co.yml.charts.ui.linechart.model.LineChartData

@Composable
fun LineChart(modifier: Modifier, lineChartData: LineChartData) {
    val textMeasurer = rememberTextMeasurer()
    val xAxis = lineChartData.xAxisData
    val yAxis = lineChartData.yAxisData
    Canvas(modifier.fillMaxSize()) {
        val points = lineChartData.linePlotData.lines.flatMap { it.dataPoints }
        if (points.isEmpty()) return@Canvas
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val left = yAxis.startPadding.toPx() + yAxis.axisLabelFontSize.toPx() * 2
        val bottom = size.height - xAxis.axisLabelFontSize.toPx() * 2
        fun x(value: Float) = left + (value - minX) / (maxX - minX).coerceAtLeast(1f) * (size.width - left)
        fun y(value: Float) = bottom - (value - minY) / (maxY - minY).coerceAtLeast(1f) * bottom

        drawRect(yAxis.backgroundColor, size = size.copy(width = left))
        drawRect(xAxis.backgroundColor, topLeft = Offset(0f, bottom), size = size.copy(height = size.height - bottom))
        // Only straight segments in the line's color and width are drawn; unlike YCharts, this
        // stub ignores a line's intersection points, shadow under the line and tap selection
        // highlight or popup.
        lineChartData.linePlotData.lines.forEach { line ->
            line.dataPoints.zipWithNext { a, b ->
                drawLine(line.lineStyle.color, Offset(x(a.x), y(a.y)), Offset(x(b.x), y(b.y)), line.lineStyle.lineWidth)
            }
        }
        drawLine(Color.Black, Offset(left, 0f), Offset(left, bottom), yAxis.axisLineThickness.toPx())
        drawLine(Color.Black, Offset(left, bottom), Offset(size.width, bottom), xAxis.axisLineThickness.toPx())

        for (i in 0..xAxis.steps) {
            val label = xAxis.labelData(i)
            if (label.isEmpty()) continue
            val at = left + i * (size.width - left) / xAxis.steps
            drawText(textMeasurer, label, Offset(at, bottom), TextStyle(fontSize = xAxis.axisLabelFontSize))
        }
        for (i in 0..yAxis.steps) {
            val label = yAxis.labelData(i)
            if (label.isEmpty()) continue
            val at = bottom - i * bottom / yAxis.steps
            drawText(textMeasurer, label, Offset(yAxis.startPadding.toPx(), at), TextStyle(fontSize = yAxis.axisLabelFontSize))
        }
    }
}
