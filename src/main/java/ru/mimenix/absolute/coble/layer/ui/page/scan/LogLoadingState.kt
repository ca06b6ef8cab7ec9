/*
 * Holds log-loading progress counts and renders whichever of the two summaries are set.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan

import androidx.compose.runtime.Composable

data class LogLoadingState(
    val loading: Boolean = false,
    val loaded: Int = 0,
    val needed: Int = 0,
    val summaryV0: SummaryV0? = null,
    val summaryV1: SummaryV1? = null,
) {
    @Composable
    fun Show() {
        // Both may show, V0 first.
        summaryV0?.Show()
        summaryV1?.Show()
    }
}
