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

import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.v1.AngleV1

class SummaryV1(
    private val minAngle: AngleV1?,
    private val maxAngle: AngleV1?,
    private val avgAngle: AngleV1?,
) {

    /** Блок отображения сводки угла */
    @Composable
    private fun ShowAngleSummary() {
        Column(
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Угол",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            ThickDivider()
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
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
