/*
 * Click handler that marks its menu item as highlighted and reports that item's page.
 */
package ru.mimenix.absolute.coble.layer.ui

import androidx.compose.runtime.MutableIntState

import ru.mimenix.absolute.coble.layer.ui.page.Page

internal class SelectMenuButton(
    private val index: Int,
    private val onSelect: (Page) -> Unit,
    private val buttons: MutableList<MenuButton>,
    private val selected: MutableIntState
): () -> Unit {
    override fun invoke() {
        // The highlight is set before the callback runs.
        selected.intValue = index;
        onSelect(buttons[index].page)
    }
}
