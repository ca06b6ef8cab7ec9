/*
 * Builds the main screen as a scaffold with a top bar titled after the current page, a bottom
 * navigation bar and a page area. MainScreen holds the current page in remembered state. A click
 * on a bottom item sets that page through the onSelect callback, which recomposes the title and
 * PageController. The bottom bar keeps its own remembered highlight index. Only clicks keep that
 * index and the shown page in step.
 */
package ru.mimenix.absolute.coble.layer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.layer.ui.page.Page
import ru.mimenix.absolute.coble.layer.ui.page.PageController
import ru.mimenix.absolute.coble.layer.ui.page.chart.ChartViewModel
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.layer.ui.page.settings.SettingsViewModel
import ru.mimenix.absolute.coble.layer.ui.theme.AppTheme
import ru.mimenix.absolute.coble.layer.ui.theme.primaryColor

@Composable
internal fun MainScreen(scanVM: ScanViewModel, chartVM: ChartViewModel, settingsVM: SettingsViewModel) {
    // Starts on SCAN to match the bottom bar's initial index 0, the SCAN button. Changing one
    // default without the other would highlight an item other than the shown page.
    var page by remember { mutableStateOf(Page.SCAN) }

    Scaffold(
        topBar = {
            TopBar(page)
        },
        bottomBar = {
            BottomMenu { page = it }
        },
        content = { padding ->
            PageController(
                modifier = Modifier.padding(padding),
                page = page,
                scanVM = scanVM,
                chartVM = chartVM,
                settingsVM = settingsVM,
            )
        }
    )
}

@Composable
fun TopBar(page: Page = Page.SCAN) {
    AppTheme {
        val colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)

        MediumTopAppBar(
            title = {
                topBarTitle(page)
            },
            colors = colors
        )
    }

}

@Composable
fun BottomMenu(onSelect: (Page) -> Unit = {}) {
    // Position in buttons of the highlighted item, remembered across recompositions and starting
    // at 0, the SCAN entry.
    val selected = remember { mutableIntStateOf(0) }
    // This order sets both the order of the items on the bar and the index each item writes into
    // selected.
    val buttons = remember {
        mutableListOf(
            MenuButton(Page.SCAN, R.drawable.satellite_dish),
            MenuButton(Page.CHART, R.drawable.chart_line),
            MenuButton(Page.SETTINGS, R.drawable.gear),
        )
    }

    ThickDivider()
    AppTheme {
        NavigationBar (containerColor = Color.Transparent) {
            bottomMenuContent(buttons, selected, onSelect)
        }
    }
}

@Composable
fun topBarTitle(page: Page) {
    Text(stringResource(page.nameId))
}

@Composable
fun RowScope.bottomMenuContent(buttons: MutableList<MenuButton>, selected: MutableIntState, onSelect: (Page) -> Unit) {
    // An item is selected when its position equals selected's value. Its onClick holds that
    // position, so tapping the third item sets selected to 2 and passes Page.SETTINGS to onSelect.
    buttons.forEachIndexed { index, button ->
        NavigationBarItem(
            selected = selected.intValue == index,
            onClick = SelectMenuButton(index, onSelect, buttons, selected),
            icon = { Icon(painterResource(button.img), contentDescription = null) },
            label = { Text(stringResource(button.page.nameId)) },
        )
    }
}
