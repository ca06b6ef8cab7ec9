package ru.mimenix.absolute.coble.layer.ui.page.scan

import java.time.Instant
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.AngleV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.HumidityV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.TemperatureV1

// Minimum, maximum and average readings for time, humidity, temperature and angle.
data class SummaryV1(
    val minTime: Instant? = null,
    val maxTime: Instant? = null,
    val minHumidity: HumidityV1? = null,
    val maxHumidity: HumidityV1? = null,
    val avgHumidity: HumidityV1? = null,
    val minTemperature: TemperatureV1? = null,
    val maxTemperature: TemperatureV1? = null,
    val avgTemperature: TemperatureV1? = null,
    val minAngle: AngleV1? = null,
    val maxAngle: AngleV1? = null,
    val avgAngle: AngleV1? = null
)
