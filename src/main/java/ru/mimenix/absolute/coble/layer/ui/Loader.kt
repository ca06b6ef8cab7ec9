/*
 * Full-area loading placeholder: a spinning Material progress indicator centered inside whatever
 * bounds the caller's modifier gives the box.
 */
package ru.mimenix.absolute.coble.layer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun Loader(modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
