package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

// Opens the chosen section and closes the DFU and journal views
internal class OpenParamSection(private val model: ScanViewModel, private val section: String, private val dfu: MutableState<Boolean>, private val journal: MutableState<Boolean>) : () -> Unit {
    /**
     * The section is opened first, then the DFU and journal views are hidden so the section is
     * what shows.
     */
    override fun invoke() {
        model.openSection(section)
        dfu.value = false
        journal.value = false
    }
}
