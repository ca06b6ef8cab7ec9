package ru.mimenix.absolute.coble.layer.ui.page.scan.filters

// Empty callback used by FilterBar
internal object FilterBarNoAction : () -> Unit {
    /**
     * A single shared instance, so every use passes the same object.
     */
    override fun invoke() = Unit
}
