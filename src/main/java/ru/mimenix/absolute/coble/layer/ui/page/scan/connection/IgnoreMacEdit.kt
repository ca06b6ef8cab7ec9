package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

// The current MAC field is disabled: its edits are ignored
internal object IgnoreMacEdit : (String) -> Unit {
    /**
     * Drops the value: no state changes, whatever text arrives.
     */
    override fun invoke(value: String) = Unit
}
