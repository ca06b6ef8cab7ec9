/*
 * Builds the Compose screen for a device connection inside a modal bottom sheet, driven by one
 * ScanViewModel. ConnectionPage asks the view model to connect and hosts Connection, which reads
 * connectionState and shows a loader until the device is connected and no parameter read is
 * awaited. Once connected, a top bar of buttons switches between a parameter section, a journal
 * and a DFU section, using two local flags plus the view model's current section name. Section,
 * SubSection and Param lay out parameters, and tapping an editable one opens EditDialog, which
 * ends in writeParam on the view model. The picker composables each keep their own remembered
 * text, filter typed input, and report accepted edits through onWrite and a ready flag through
 * setReady.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.mimenix.absolute.coble.layer.ui.Loader
import ru.mimenix.absolute.coble.layer.ui.ThickDivider
import ru.mimenix.absolute.coble.layer.ui.page.scan.ScanViewModel
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.dfu.DfuSection
import ru.mimenix.absolute.coble.layer.ui.page.scan.connection.journal.JournalSection
import ru.mimenix.absolute.coble.layer.ui.theme.primaryColor
import ru.mimenix.absolute.coble.model.Param
import ru.mimenix.absolute.coble.util.MacTransformation

@Composable
fun ConnectionPage(scanVM: ScanViewModel) {
    // SideEffect runs after every successful composition of this page, so connect() is requested
    // again whenever ConnectionPage recomposes, not only on the first pass.
    SideEffect {
        scanVM.connect()
    }
    // Keyed on Unit, this effect starts once when the page enters composition; the
    // DisposableEffectResult returned by DisconnectOnDispose(scanVM) is what gets disposed when
    // the page leaves composition.
    DisposableEffect(Unit) {
        DisconnectOnDispose(scanVM)
    }
    // The view model can veto sheet moves: the target SheetValue's name, such as "Hidden" or
    // "Expanded", is passed in, and a false result keeps the sheet in its current state.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
        confirmValueChange = {
            scanVM.isModalBottomSheetChangesAvailable(it.name)
        }
    )
    // Any dismiss request on the sheet goes straight to disconnect(), separately from the disposal
    // handled above.
    ModalBottomSheet(
        onDismissRequest = { scanVM.disconnect() },
        sheetState = sheetState,
        containerColor = Color.White,
        contentColor = Color.Black
    ) {
        Connection(scanVM)
    }
}

//В этой функции два состояния: модель подключена либо нет.
@Composable
fun Connection(
    scanVM: ScanViewModel
) {
    //получаем стейт подключения и рисуем либо лоадер либо отображаем разделы
    val connectionState by scanVM.connectionState.collectAsState()

    // dfu and journal survive recomposition and pick what is drawn below the bar; journal wins
    // over dfu, and with both false the regular Section is shown.
    val dfu = remember {
        mutableStateOf(false)
    }
    val journal = remember {
        mutableStateOf(false)
    }
    if (!connectionState.isConnected) {
        //Если бд не подключена, то покажем лоадер
        Loader(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
        )
    } else {


        //мапим список сабсекций в список кнопок для навигационного бара
        val buttons = scanVM.sectionList.map {
            // One button per entry of sectionList, labelled with that entry; its click handler
            // comes from OpenParamSection, which also receives both flags.
            NavigationButton(it, OpenParamSection(scanVM, it, dfu, journal))
        }.toMutableList()

        // The journal button appears only when the device name, trimmed and lowercased, equals
        // "vega stab"; for example "  VEGA Stab " matches, while a null device or null name gives
        // null and adds nothing.
        if (connectionState.device?.name?.trim()?.lowercase() == "vega stab") {
            buttons.add(
                NavigationButton("Журнал") {
                    scanVM.openJournal("Журнал")
                    dfu.value = false
                    journal.value = true
                }
            )
        }
        // The update button is appended unconditionally and last, so buttons always has at least
        // one element; buttons[0] below and in TopNavBar relies on this even when sectionList is
        // empty.
        buttons.add(
            NavigationButton("Обновление") {
                scanVM.openDfuSection("Обновление")
                dfu.value = true
                journal.value = false
            }
        )
        //Рисуем подключение
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            //если стейт awaiting true, значит происходит обновление параметров.
            //В этом случае блокируем навбар, чтобы нельзя было переключить
            TopNavBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                buttons = buttons,
                enabled = !connectionState.awaiting
            )
            // While awaiting is true the bar stays visible but disabled and this loader replaces
            // the content, so no section can be switched mid-read.
            if (connectionState.awaiting) {
                //Если ждем чтения параметров, то покажем также лоадер
                Loader(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.5f)
                )
            } else {
                //Если бд подключена, то отображаем параметры
                //если текущая сабсекция пустая, значит мы только в начале и сабсекция еще не прочиталась
                //откроем дефолтную
                if (connectionState.currentSectionName == "") {
                    // An empty current section name means no section has been opened yet; the
                    // first button's label is opened during composition, which is the first
                    // sectionList entry, or "Обновление" when that list is empty.
                    scanVM.openSection(buttons[0].text)
                }
                //Теперь рисуем параметры
                if (journal.value) {
                    JournalSection(scanVM)
                }
                else if(dfu.value && connectionState.device!=null){
                    // When dfu is set but the device is null, the condition fails and the regular
                    // Section is drawn instead.
                    DfuSection(scanVM, connectionState.device!!)
                } else {
                    Section(
                        sectionName = connectionState.currentSectionName,
                        subSectionList = connectionState.currentSection,
                        scanVM = scanVM
                    )
                }
            }
        }
    }
}

//Функция для рисования секций
@Composable
fun Section(
    sectionName: String,
    subSectionList: List<SubSection>,
    scanVM: ScanViewModel
) {
    // The 40dp bottom padding keeps the last subsection clear of the sheet's bottom edge.
    LazyColumn(modifier = Modifier.padding(bottom = 40.dp, start = 4.dp, end = 4.dp)) {
        // Items are given a null key, so rows are identified by position only and state is not
        // carried along if subSectionList is reordered.
        items(
            subSectionList.size,
            null,
            ItemContentType(
                NoContentType,
                subSectionList
            )
        ) { i -> SubSection(sectionName, subSectionList[i], scanVM) }
    }
}


//Функция для отображения подсекций в секциях
@Composable
fun SubSection(
    sectionName: String,
    subSection: SubSection,
    scanVM: ScanViewModel
) {
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        Text(
            subSection.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        ThickDivider()
        //параметры в подсекциях
        Column {
            // A divider follows every parameter, including the last one, so each subsection ends
            // with a divider.
            subSection.paramList.forEach { param ->
                Param(
                    sectionName = sectionName,
                    subSectionName = subSection.name,
                    param = param,
                    scanVM = scanVM
                )
                ThickDivider()
            }
        }
    }
}

//Функция Для отображения параметров
//Логика такая - нажимаем на строчку, вылезает модалка, выбераем, нажимаем записать
//далее в ScanViewModel идет запись значения параметра
@Composable
fun Param(
    sectionName: String,
    subSectionName: String,
    param: Param,
    scanVM: ScanViewModel
) {
    // paramForEdit is owned by this row: null means no dialog, and a non-null value is the Param
    // being edited, either this param or its show companion.
    val paramForEdit = remember {
        mutableStateOf<Param?>(null)
    }
    //Основной параметр
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .then(
                //если параметр - не для просмотра, то разрешаем вызывать диалоговое окно редактирования
                if (!param.disabled)
                    Modifier.clickable {
                        // Only params with disabled false get a click modifier; disabled ones are
                        // shown but cannot open the dialog.
                        paramForEdit.value = param
                    }
                else
                    Modifier
            )
    ) {
        Column {
            Text(param.name, fontWeight = FontWeight.Bold)
            Text(param.currentValue, fontSize = 14.sp)
        }
    }

    // A non-null show is a second Param drawn indented under the main one; its click is attached
    // without checking its own disabled flag.
    if (param.show != null) {
        ThickDivider()
        //Параметр для отображения
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .padding(start = 8.dp)
                .clickable {
                    paramForEdit.value = param.show
                }
        ) {
            Text(param.show.name, fontWeight = FontWeight.Bold)
            Text(param.show.currentValue, fontSize = 14.sp)
        }
    }

    // The main entry and its show entry share this one state, so the dialog edits whichever was
    // tapped last, and onWrite sends that Param with this row's section and subsection names.
    if (paramForEdit.value != null) {
        //если значение из paramForEdit не null, вызвать диалоговое окно, в которое нужно передать
        //команду на запись параметра
        EditDialog(
            param = paramForEdit.value!!,
            //При нажатии закрываем диалоговое окно, присваивая paramForEdit значениек null
            onDismiss = {
                paramForEdit.value = null
            },
            onWrite = {
                scanVM.writeParam(
                    sectionName = sectionName,
                    subSectionName = subSectionName,
                    param = paramForEdit.value!!,
                    newValue = it
                )
            }
        )
    }
}


//Функция для отображения топ навигационного бара
@Composable
fun TopNavBar(
    modifier: Modifier,
    buttons: List<NavigationButton>,
    enabled: Boolean = true
) {
    // The highlighted label is remembered inside the bar and starts at the first button; matching
    // is by text, so two buttons with equal labels would highlight together.
    val selected = remember { mutableStateOf(buttons[0].text) }
    LazyRow(modifier) {
        items(
            buttons.size,
            null,
            ItemContentType(
                NoContentType,
                buttons
            )
        ) { i ->
            val button = buttons[i]
            // The selection and the button's own handler both run only while enabled, so clicks
            // during awaiting change neither.
            TextButton(
                enabled = enabled,
                onClick = {
                    selected.value = button.text
                    button.onClick()
                }
            ) {
                Text(button.text, fontWeight = if (selected.value == button.text) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

//диалоговое окно
@Composable
fun EditDialog(param: Param, onDismiss: () -> Unit, onWrite: (String) -> Unit) {
    //текущее состояние параметра (введенное, объект param так и остается неизменным)
    val newValue = remember {
        // The typed value starts empty instead of the param's current value, and ready starts
        // false; both are handed as mutable state to EditDialogContent.
        mutableStateOf("")
    }
    //если сделанное значение - корректное, то параметр становится разрешенным для отправки
    val ready = remember {
        mutableStateOf(false)
    }
    Dialog(onDismissRequest = onDismiss) {
        // EditDialogContent(...) yields a function that is invoked with the Card's ColumnScope
        // receiver to draw the dialog body.
        Card(
            modifier = Modifier.fillMaxWidth(0.95f),
            //Рисуем тело диалогового окна
            content = { EditDialogContent(param, newValue, ready, onWrite, onDismiss)(this) }
        )
    }
}

//Ввод целого числа из диапазона [from; to]
@Composable
fun IntervalPicker(modifier: Modifier, from: Int, to: Int, currentValue: String, onWrite: (String) -> Unit, setReady: (Boolean) -> Unit) {
    val text = remember {
        // Seeded once from currentValue; later changes to currentValue do not reset the field.
        mutableStateOf(currentValue)
    }
    Column(modifier = modifier) {
        Text("Допустимый диапазон значений: [$from; $to]")
        TextField(
            value = text.value,
            onValueChange = {
                if (it.isEmpty() || it == "-") {
                    text.value = it
                    onWrite(text.value)
                    setReady(false)
                } else {
                    try {
                        val value = it.toInt()
                        if (value in from..to) {
                            text.value = it
                            onWrite(text.value)
                            setReady(true)
                        } else if(it.length < text.value.length){
                            text.value = it
                            onWrite(text.value)
                            setReady(false)
                        }
                    } catch (_: NumberFormatException) {
                    }
                }
            },
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.Black,
                unfocusedTextColor = Color.Black,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                errorContainerColor = Color.White
            )
        )
    }
}


@Composable
fun ShortPicker(modifier: Modifier, currentValue: String, onWrite: (String) -> Unit, setReady: (Boolean) -> Unit) {
    val text = remember {
        mutableStateOf(currentValue)
    }
    TextField(
        modifier = modifier,
        value = text.value,
        onValueChange = {
            if (!it.isEmpty()) {
                try {
                    // toUShort throws for negative numbers, non-digits and values above 65535, so
                    // input like "65536" or "-1" is caught below and leaves the field unchanged.
                    val value = it.toUShort()
                    if (value.toInt() in 0..65535) {
                        text.value = it
                        onWrite(text.value)
                        setReady(true)
                    }
                } catch (_: NumberFormatException) {
                }
            } else {
                // Clearing the field is the only way to get ready false here; it writes the empty
                // string.
                text.value = it
                onWrite(text.value)
                setReady(false)
            }
        },
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            disabledContainerColor = Color.White,
            errorContainerColor = Color.White
        )
    )
}


@Composable
fun HexShortPicker(modifier: Modifier, currentValue: String, onWrite: (String) -> Unit, setReady: (Boolean) -> Unit) {
    val text = remember {
        mutableStateOf(currentValue)
    }
    TextField(
        modifier = modifier,
        value = text.value,
        onValueChange = {
            if (it.length <= 4) {
                if (it.isEmpty()) {
                    text.value = it
                    onWrite(text.value)
                    setReady(false)
                }
                //проверяем, является ли символ числом
                else if (Character.isDigit(it.last())) {
                    // Only the last character is checked, and accepted text is uppercased; for
                    // example "1a2" is stored as "1A2" and not ready, while "1a2f" becomes "1A2F"
                    // and ready.
                    text.value = it.uppercase()
                    onWrite(text.value)
                    setReady(text.value.length == 4)
                }
                //проверяем, попадает ли символ в диапазон A-F
                else if (it.last() in 'A'..'F') {
                    text.value = it.uppercase()
                    onWrite(text.value)
                    setReady(text.value.length == 4)
                }
                //проверяем, попадает ли символ в диапазон a-f
                else if (it.last() in 'a'..'f') {
                    text.value = it.uppercase()
                    onWrite(text.value)
                    setReady(text.value.length == 4)
                } else {
                    // A rejected last character keeps the old text, and readiness is recomputed
                    // from that old text.
                    setReady(text.value.length == 4)
                }
            }
        },
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            disabledContainerColor = Color.White,
            errorContainerColor = Color.White
        )
    )
}

@Composable
fun EnumPicker(modifier: Modifier, currentValue: String, possibleValues: List<String>, onSelect: (String) -> Unit) {
    // cur tracks the selection locally so the radio mark moves immediately on click; it is also
    // handed to SelectEnumItem with the value and onSelect.
    val cur = remember {
        mutableStateOf(currentValue)
    }
    LazyColumn(modifier = modifier) {
        items(
            possibleValues.size,
            null,
            ItemContentType(
                NoContentType,
                possibleValues
            )
        ) { i ->
            EnumItem(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = SelectEnumItem(possibleValues[i], onSelect, cur)),
                selected = possibleValues[i] == cur.value,
                label = possibleValues[i]
            )
        }
    }
}

@Composable
fun EnumItem(modifier: Modifier = Modifier, selected: Boolean = false, label: String = "Какой-то текст") {
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // With onClick null the radio button is not interactive by itself; taps are handled by the
        // row's clickable modifier passed from EnumPicker.
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(primaryColor))
        Text(label, modifier = Modifier.align(Alignment.CenterVertically))
    }
}


@Composable
fun MacPicker(currentMac: String, onWrite: (String) -> Unit, setReady: (Boolean) -> Unit) {
    // The new value starts empty and holds up to twelve raw hex characters, with no separators.
    val text = remember {
        mutableStateOf("")
    }
    // One MacTransformation instance is both the field's visual transformation and the formatter
    // for onWrite, so the written value matches what the field displays.
    val macTransformation = remember {
        mutableStateOf(MacTransformation())
    }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The current mac is shown in a disabled field, so it cannot be edited.
        TextField(
            value = currentMac,
            onValueChange = IgnoreMacEdit,
            enabled = false,
            label = { Text("Текущий mac") },
            colors = TextFieldDefaults.colors(
                disabledTextColor = Color.Black,
                disabledLabelColor = Color.Black
            )
        )

        TextField(
            value = text.value,
            onValueChange = {
                if (it.length <= 12) {
                    // Clearing writes the raw empty string without passing it through the
                    // transformation, and is never ready.
                    if (it.isEmpty()) {
                        text.value = it
                        onWrite(text.value)
                        setReady(false)
                    } else if (Character.isDigit(it.last())) {
                        text.value = it.uppercase()
                        // The raw text is run through filter and the transformed text is sent,
                        // while text.value keeps the unformatted characters.
                        onWrite(macTransformation.value.filter(AnnotatedString(text.value)).text.text)
                        setReady(text.value.length == 12)
                    }
                    //проверяем, попадает ли символ в диапазон A-F
                    else if (it.last() in 'A'..'F') {
                        text.value = it.uppercase()
                        onWrite(macTransformation.value.filter(AnnotatedString(text.value)).text.text)
                        setReady(text.value.length == 12)
                    }
                    //проверяем, попадает ли символ в диапазон a-f
                    else if (it.last() in 'a'..'f') {
                        text.value = it.uppercase()
                        onWrite(macTransformation.value.filter(AnnotatedString(text.value)).text.text)
                        setReady(text.value.length == 12)
                    } else {
                        // A rejected last character keeps the old text; ready stays true only when
                        // that text already has all twelve characters.
                        setReady(text.value.length == 12)
                    }
                }
            },
            label = { Text("Новый mac") },
            visualTransformation = macTransformation.value,
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.Black,
                unfocusedTextColor = Color.Black,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White
            )
        )
    }
}
