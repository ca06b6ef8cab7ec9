/*
 * Click handler for one enum choice: it stores the item in the shared state first, then passes it
 * to onSelect.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.runtime.MutableState

internal class SelectEnumItem(
    private val item: String,
    private val onSelect: (String) -> Unit,
    private val curState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        curState.value = item
        onSelect(item)
    }
}
