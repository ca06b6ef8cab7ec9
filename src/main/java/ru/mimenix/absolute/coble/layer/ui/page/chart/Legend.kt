/*
 * Holds the device names and colors shown beside the chart.
 */
package ru.mimenix.absolute.coble.layer.ui.page.chart

data class Legend(
    val records: List<LegendRecord>
)
