/*
 * SummaryV1 holds the optional time, humidity, temperature and angle extremes and averages of a
 * journal and turns them into Compose blocks. Show calls four private composables in a fixed
 * order. The time and humidity blocks are drawn by building a SummaryV0 that carries only the
 * matching fields. The temperature and angle blocks are laid out here. Every block reads only the
 * constructor's immutable vals, so the calls need no ordering beyond the order the blocks should
 * appear in.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v0.HumidityV0
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.AngleV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.HumidityV1
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.TemperatureV1

// Minimum, maximum and average values of a journal, each of them optional.
class SummaryV1(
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
    val avgAngle: AngleV1? = null,
) {
    // Draws the time, humidity, temperature and angle summaries one after another.
    @Composable
    fun Show() {
        // Show wraps these four calls in no layout of its own, so they are emitted straight into
        // the caller's container; whether they stack depends on that caller, for example a Column.
        ShowTimeSummary()
        ShowHumiditySummary()
        ShowTemperatureSummary()
        ShowAngleSummary()
    }

    // The time and humidity blocks are drawn as for a version 0 journal
    @Composable
    private fun ShowTimeSummary() = SummaryV0(minTime = minTime, maxTime = maxTime).ShowTimeSummary()

    /**
     * Each HumidityV1 is rebuilt as a HumidityV0 from its value, and ?.let keeps a null as null,
     * so a missing maximum reaches SummaryV0 as maxHumidity = null and is shown by its own empty
     * rule.
     */
    @Composable
    private fun ShowHumiditySummary() = SummaryV0(
        minHumidity = minHumidity?.let { HumidityV0(it.value) },
        maxHumidity = maxHumidity?.let { HumidityV0(it.value) },
        avgHumidity = avgHumidity?.let { HumidityV0(it.value) },
    ).ShowHumiditySummary()

    // Draws the temperature summary block: a header, then the minimum, maximum and
    // average temperature rows separated by thick dividers.
    @Composable
    private fun ShowTemperatureSummary() {
        // The 16.dp bottom padding keeps this block apart from the angle block drawn after it.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Column() {
                // fillMaxWidth makes the text span the whole row, so TextAlign.Center centres the
                // header across the screen rather than inside a box only as wide as the word.
                Text(
                    "Температура",
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // Each row is preceded by a divider, so the three rows get three dividers and
                // nothing follows the last row.
                ThickDivider()
                Box(
                    modifier = Modifier.fillMaxWidth().padding(4.dp)
                ) {
                    Column() {
                        Text("Минимальная температура", fontWeight = FontWeight.Bold)
                        // A null minimum prints "-"; otherwise the value's string form gets ℃
                        // appended, so a value printing as 21.5 shows "21.5℃". The smart cast
                        // after the null check works because minTemperature is a plain val of this
                        // class.
                        Text(
                            if (minTemperature != null) "${minTemperature.value}℃" else "-",
                            fontSize = 14.sp,
                        )
                    }
                }
                ThickDivider()
                Box(
                    modifier = Modifier.fillMaxWidth().padding(4.dp)
                ) {
                    Column() {
                        Text("Максимальная температура", fontWeight = FontWeight.Bold)
                        // The maximum uses the same rule: null shows "-", anything else shows its
                        // value followed by ℃.
                        Text(
                            if (maxTemperature != null) "${maxTemperature.value}℃" else "-",
                            fontSize = 14.sp,
                        )
                    }
                }

                ThickDivider()
                Box(
                    modifier = Modifier.fillMaxWidth().padding(4.dp)
                ) {
                    Column() {
                        Text("Средняя температура", fontWeight = FontWeight.Bold)
                        // The average follows the same rule. It is shown as stored, with no
                        // rounding applied here.
                        Text(
                            if (avgTemperature != null) "${avgTemperature.value}℃" else "-",
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }

    }

    /** Блок отображения сводки угла */
    @Composable
    private fun ShowAngleSummary() {
        // The padding sets only the bottom to 16.dp, matching the temperature block's spacing. The
        // explicit zero start, top and end values change nothing.
        Column(
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header is centred across the full width, as in the temperature block.
            Text(
                text = "Угол",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            ThickDivider()
            // Top arrangement and Start alignment are the Column defaults, so this Column lays out
            // its rows like the plain Column() used for temperature.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // TopStart is the Box default content alignment, so each row looks the same as its
                // temperature counterpart.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Минимальный угол",
                            fontWeight = FontWeight.Bold
                        )
                        // A missing minimum angle shows "-"; otherwise a degree sign follows the
                        // value, so a value printing as 12 shows "12°".
                        Text(
                            text = if (minAngle != null) "${minAngle.value}°" else "-",
                            fontSize = 14.sp
                        )
                    }
                }
                ThickDivider()
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Максимальный угол",
                            fontWeight = FontWeight.Bold
                        )
                        // The maximum angle uses the same null-to-"-" rule and the same ° suffix.
                        Text(
                            text = if (maxAngle != null) "${maxAngle.value}°" else "-",
                            fontSize = 14.sp
                        )
                    }
                }
                ThickDivider()
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Средний угол",
                            fontWeight = FontWeight.Bold
                        )
                        // The average angle follows the same rule as the two rows above it.
                        Text(
                            text = if (avgAngle != null) "${avgAngle.value}°" else "-",
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
