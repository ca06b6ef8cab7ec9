/*
 * Pairs a button label with a click action that does nothing by default.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

data class NavigationButton(
    val text: String = "",
    val onClick: () -> Unit = {}
)
