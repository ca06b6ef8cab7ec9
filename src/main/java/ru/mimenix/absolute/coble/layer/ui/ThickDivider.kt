/*
 * Horizontal rule drawn 2 dp thick in light gray, heavier than the default Material 3 divider.
 */
package ru.mimenix.absolute.coble.layer.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ThickDivider() {
    HorizontalDivider(thickness = 2.dp, color = Color.LightGray)
}
