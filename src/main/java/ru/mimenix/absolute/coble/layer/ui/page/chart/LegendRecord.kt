/*
 * Pairs a scanned device's name with its chart line color.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

import androidx.compose.ui.graphics.Color

data class LegendRecord(
    val name: String,
    val color: Color
)
