package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

// Opens the chosen section and closes the DFU and journal views
internal class ConnectionConnectionButtonsClosure1x1(private val model: ScanViewModel, private val section: String, private val dfu: MutableState<Boolean>, private val journal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        model.openSection(section)
        setDfu(dfu, false)
        setJournal(journal, false)
    }
}
