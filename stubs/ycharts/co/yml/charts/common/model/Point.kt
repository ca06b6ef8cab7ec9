// Stand-in for YCharts (co.yml:ycharts, not served by the registry): a point of a line.
package co.yml.charts.common.model

data class Point(val x: Float, val y: Float)
