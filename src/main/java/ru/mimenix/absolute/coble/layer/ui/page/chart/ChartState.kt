/*
 * Defines the default line chart setup: two flat white lines and two labelled white axes, held in
 * a data class so a copy can swap in other chart data.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.yml.charts.axis.AxisData
import co.yml.charts.common.model.Point
import co.yml.charts.ui.linechart.model.Line
import co.yml.charts.ui.linechart.model.LineChartData
import co.yml.charts.ui.linechart.model.LinePlotData
import co.yml.charts.ui.linechart.model.LineStyle

/**
 * Both default lines run from x 0 to x 29, one at y 0 and one at y -100, framing 0 to -100. The x
 * axis has 30 steps and labels only every fifth index (0, 5, 10 …). The y axis has 100 steps and
 * labels every tenth index as "-(100 - index)": index 0 reads "-100" and index 30 reads "-70".
 */
data class ChartState(
    val lineChartData: LineChartData = LineChartData(
        linePlotData = LinePlotData(
            lines = listOf(
                Line(
                    dataPoints = listOf(
                        Point(0f, 0f),
                        Point(29f, 0f),
                    ),
                    lineStyle = LineStyle(
                        color = Color.White,
                    ),
                ),
                Line(
                    dataPoints = listOf(
                        Point(0f, -100f),
                        Point(29f, -100f),
                    ),
                    lineStyle = LineStyle(
                        color = Color.White,
                    ),
                )
            ),
        ),
        xAxisData = AxisData
            .Builder()
            .backgroundColor(Color.White)
            .axisLineThickness(0.1f.dp)
            .axisLabelFontSize(8f.sp)
            .steps(30)
            .labelData { index -> if (index % 5 == 0) "$index" else "" }
            .axisStepSize(5.dp)
            .build(),
        yAxisData = AxisData.Builder()
            .startPadding(20.dp)
            .backgroundColor(Color.White)
            .axisLineThickness(0.1f.dp)
            .axisLabelFontSize(8f.sp)
            .axisStepSize(10.dp)
            .steps(100)
            .labelData { index -> if (index % 10 == 0) "-${100 - index}" else "" }
            .build()
    )
)
