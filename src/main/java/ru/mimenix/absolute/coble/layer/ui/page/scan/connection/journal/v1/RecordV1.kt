/*
 * Bundles one timestamp with its flags, readings and meta, and renders them as a CSV row.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1

import java.time.Instant

data class RecordV1(
		val time: Instant = Instant.now(),
		val flags: FlagsV1 = FlagsV1(),
		val humidity: HumidityV1 = HumidityV1(),
		val temperature: TemperatureV1 = TemperatureV1(),
		val angle: AngleV1 = AngleV1(),
		val meta: MetaInfoV1 = MetaInfoV1()
) {
	fun toCSV(): String {
		// Writes seven fields ending in a newline: ISO-8601 time, three flags, humidity,
		// temperature, angle; meta is left out.
		return "${time},${flags.outOfBound},${flags.hit},${flags.light},${humidity.value},${temperature.value},${angle.value}\n"
	}
}
