package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.DisposableEffectResult
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel

// Disconnects when the connection page leaves the composition
class DisconnectOnDispose(private val scanVM: ScanViewModel) : DisposableEffectResult {
    /**
     * DisposableEffect also runs this when its keys change, not only when the page leaves.
     */
    override fun dispose() {
        scanVM.disconnect()
    }
}
