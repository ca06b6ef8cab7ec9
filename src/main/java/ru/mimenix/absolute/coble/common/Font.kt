/*
 * Defines a Compose font family with a single bundled typeface registered at normal weight.
 */
package ru.mimenix.absolute.coble.common

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ru.mimenix.absolute.coble.R

val museoSansFontFamily = FontFamily(
    Font(R.font.museo_sans_cyrl_300, weight = FontWeight.Normal),
)
