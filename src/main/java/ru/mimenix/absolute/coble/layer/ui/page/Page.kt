/*
 * Lists three pages, each carrying a string resource id for its name.
 */
package ru.mimenix.absolute.coble.layer.ui.page

import ru.mimenix.absolute.coble.R

enum class Page(val nameId: Int) {
    SCAN(R.string.scan_page_name),
    CHART(R.string.chart_page_name),
    SETTINGS(R.string.settings_page_name),
}
