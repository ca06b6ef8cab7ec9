// Stand-in for YCharts (co.yml:ycharts, not served by the registry): the one extension the app calls.
package co.yml.charts.common.extensions

fun Any?.isNotNull(): Boolean = this != null
