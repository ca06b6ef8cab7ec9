/*
 * SummaryV0 holds an optional time range and the minimum, maximum and average humidity and
 * temperature, and draws them as three Compose sections. Show emits the time, humidity and
 * temperature sections in that order. Each section is a padded Column with a centred bold heading,
 * a ThickDivider, and labelled rows with dividers between them. Every field defaults to null, and
 * a null field prints as "-", so an empty SummaryV0() still shows every label. Humidity and
 * temperature rows print the wrapped value with a unit suffix, and times print as Instant strings.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.HumidityV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.TemperatureV0

/**
 * Data class to hold the time range and humidity/temperature summary values
 */
data class SummaryV0(
    val minTime: Instant? = null,
    val maxTime: Instant? = null,
    val minHumidity: HumidityV0? = null,
    val maxHumidity: HumidityV0? = null,
    val avgHumidity: HumidityV0? = null,
    val minTemperature: TemperatureV0? = null,
    val maxTemperature: TemperatureV0? = null,
    val avgTemperature: TemperatureV0? = null
) {
    /**
     * Show adds no container of its own, so the three section Columns are placed by whatever
     * layout calls it. The call order below sets their order in that layout.
     */
    @Composable
    fun Show() {

        // Time section
        ShowTimeSummary()

        // Humidity section
        ShowHumiditySummary()

        // Temperature section
        ShowTemperatureSummary()
    }

    /**
     * It is internal, unlike the private temperature section, so code in the same module can draw
     * the time section on its own.
     */
    @Composable
    internal fun ShowTimeSummary() {
        // The 16.dp bottom padding keeps this section apart from the next one when they are
        // stacked.
        Column(
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            // The heading fills the width so that TextAlign.Center centres it across the section.
            // A wrap-content Text would leave the centring with no visible effect.
            Text(
                text = "Время",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // This divider sits between the heading and the first row. The rows below add a
            // divider only between rows, so none follows the last row.
            ThickDivider()

            Column {
                // Min Time
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Начальное время",
                            fontWeight = FontWeight.Bold
                        )
                        // A non-null Instant prints through its default toString, which is
                        // ISO-8601 in UTC and is not converted to local time. A null minTime falls
                        // back to "-" through the Elvis operator inside the template.
                        Text(
                            text = "${minTime ?: "-"}",
                            fontSize = 14.sp
                        )
                    }
                }

                // This divider separates the start-time row from the end-time row.
                ThickDivider()

                // Max Time
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Конечное время",
                            fontWeight = FontWeight.Bold
                        )
                        // This follows the same rule as the start time: a null maxTime prints "-",
                        // and otherwise the Instant's UTC string is shown.
                        Text(
                            text = "${maxTime ?: "-"}",
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }

    /**
     * This section has the same layout as the time section, with three rows instead of two, and it
     * reads the humidity fields.
     */
    @Composable
    internal fun ShowHumiditySummary() {
        Column(
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Text(
                text = "Влажность",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            ThickDivider()

            Column {
                // Min Humidity
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Минимальная влажность",
                            fontWeight = FontWeight.Bold
                        )
                        // The null check lets Kotlin smart-cast the val property, so .value needs
                        // no "!!". A wrapped value of 45 shows as "45%", and null shows "-".
                        Text(
                            text = if (minHumidity != null) "${minHumidity.value}%" else "-",
                            fontSize = 14.sp
                        )
                    }
                }

                ThickDivider()

                // Max Humidity
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Максимальная влажность",
                            fontWeight = FontWeight.Bold
                        )
                        // The maximum humidity gets the same "%" suffix and the same "-" fallback
                        // as the minimum.
                        Text(
                            text = if (maxHumidity != null) "${maxHumidity.value}%" else "-",
                            fontSize = 14.sp
                        )
                    }
                }

                ThickDivider()

                // Avg Humidity
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Средняя влажность",
                            fontWeight = FontWeight.Bold
                        )
                        // The average is formatted exactly like the other two rows, and no
                        // rounding is applied here.
                        Text(
                            text = if (avgHumidity != null) "${avgHumidity.value}%" else "-",
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }

    /**
     * It is private, so it can only be reached through Show.
     */
    @Composable
    private fun ShowTemperatureSummary() {
        Column(
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Text(
                text = "Температура",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            ThickDivider()

            Column {
                // Min Temperature
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Минимальная температура",
                            fontWeight = FontWeight.Bold
                        )
                        // The suffix is the single degree-Celsius sign character, with no space
                        // before it. A wrapped value of -5 shows as "-5℃", and null shows "-".
                        Text(
                            text = if (minTemperature != null) "${minTemperature.value}℃" else "-",
                            fontSize = 14.sp
                        )
                    }
                }

                ThickDivider()

                // Max Temperature
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Максимальная температура",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = if (maxTemperature != null) "${maxTemperature.value}℃" else "-",
                            fontSize = 14.sp
                        )
                    }
                }

                // This divider sits only between the maximum row and the average row, the same as
                // in the humidity section.
                ThickDivider()

                // Avg Temperature
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    Column {
                        Text(
                            text = "Средняя температура",
                            fontWeight = FontWeight.Bold
                        )
                        // The average temperature uses the same suffix and null fallback as the
                        // minimum and maximum rows.
                        Text(
                            text = if (avgTemperature != null) "${avgTemperature.value}℃" else "-",
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
