package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.compose.foundation.layout.Arrangement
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

import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.TemperatureV1

class SummaryV1(
    val minTemperature: TemperatureV1?,
    val maxTemperature: TemperatureV1?,
    val avgTemperature: TemperatureV1?,
) {

    // Draws the temperature summary block: a header, then the minimum, maximum and
    // average temperature rows separated by thick dividers.
    @Composable
    private fun ShowTemperatureSummary() {
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Column() {
                Text(
                    "Температура",
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                ThickDivider()
                Box(
                    modifier = Modifier.fillMaxWidth().padding(4.dp)
                ) {
                    Column() {
                        Text("Минимальная температура", fontWeight = FontWeight.Bold)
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
                        Text(
                            if (avgTemperature != null) "${avgTemperature.value}℃" else "-",
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }

    }
}
