// Stand-in for YCharts (co.yml:ycharts, not served by the registry): an axis as the app configures it.
package co.yml.charts.axis

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AxisData private constructor(
    val backgroundColor: Color,
    val axisLineThickness: Dp,
    val axisLabelFontSize: TextUnit,
    val steps: Int,
    val labelData: (Int) -> String,
    val axisStepSize: Dp,
    val startPadding: Dp,
) {
    /**
     * This builder keeps only seven settings and build() just copies them; the YCharts builder
     * offers more, such as label colors, which this stub lacks.
     */
    class Builder {
        private var backgroundColor = Color.Transparent
        private var axisLineThickness = 1.dp
        private var axisLabelFontSize = 12.sp
        private var steps = 1
        private var labelData: (Int) -> String = { "" }
        private var axisStepSize = 30.dp
        private var startPadding = 0.dp

        fun backgroundColor(color: Color) = apply { backgroundColor = color }
        fun axisLineThickness(thickness: Dp) = apply { axisLineThickness = thickness }
        fun axisLabelFontSize(size: TextUnit) = apply { axisLabelFontSize = size }
        fun steps(count: Int) = apply { steps = count }
        fun labelData(labels: (Int) -> String) = apply { labelData = labels }
        fun axisStepSize(size: Dp) = apply { axisStepSize = size }
        fun startPadding(padding: Dp) = apply { startPadding = padding }
        fun build() = AxisData(backgroundColor, axisLineThickness, axisLabelFontSize, steps, labelData, axisStepSize, startPadding)
    }
}
