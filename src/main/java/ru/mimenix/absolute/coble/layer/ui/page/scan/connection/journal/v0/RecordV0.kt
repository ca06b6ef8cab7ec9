/*
 * Holds one journal record, whose time defaults to the moment of construction, and renders it as a
 * CSV row.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0

import java.time.Instant

data class RecordV0(
    val time: Instant = Instant.now(),
    val flags: FlagsV0 = FlagsV0(),
    val humidity: HumidityV0 = HumidityV0(),
    val temperature: TemperatureV0 = TemperatureV0(),

    val meta: MetaInfoV0 = MetaInfoV0()
) {
    fun toCSV(): String {
        // Columns are ISO-8601 time, outOfBound, humidity and temperature; meta is left out.
        return "$time,${flags.outOfBound},${humidity.value},${temperature.value}\n"
    }
}
