package ru.mimenix.absolute.coble.layer.ui.page.scan.filters

// Empty callback used by FilterBar
internal object FiltersFilterBarClosure : () -> Unit {
    override fun invoke() = Unit
}
