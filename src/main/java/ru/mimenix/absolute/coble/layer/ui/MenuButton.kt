/*
 * Holds a Page together with an Int img as one immutable value.
 */
package ru.mimenix.absolute.coble.layer.ui

import ru.mimenix.absolute.coble.layer.ui.page.Page

data class MenuButton(val page: Page, val img: Int)
