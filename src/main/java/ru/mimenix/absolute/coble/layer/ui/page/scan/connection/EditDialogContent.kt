/*
 * Fills a dialog card for editing one Param with a bold centred title, then a picker chosen from
 * the param's fields, then a write button. The picker and the button are linked only through two
 * caller-owned states. newValueState holds the pending text, and enabledState gates the button.
 * Pickers receive handlers built from these states, and the button's click handler is built from
 * onWrite, onDismiss and newValueState. Branch order sets precedence: a non-empty possibleValues
 * list wins over type, and the interval picker is used only when nothing earlier matched.
 */
package ru.mimenix.absolute.coble.layer.ui.page.scan.connection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import co.yml.charts.common.extensions.isNotNull

import ru.mimenix.absolute.coble.layer.ui.theme.primaryColor
import ru.mimenix.absolute.coble.model.Param

internal class EditDialogContent(
    private val param: Param,
    private val newValueState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
    private val onWrite: (String) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * cardScope must be the enclosing ColumnScope so that the pickers and the button can use its
     * align modifier.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Text(
            text = param.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Enum choices need no validation, so the pending value starts at the current one and the
        // button is enabled at once; these writes run on every composition of this branch.
        if (!param.possibleValues.isNullOrEmpty()) {
            newValueState.value = param.currentValue
            enabledState.value = true
            val items: List<String> = param.possibleValues
            EnumPicker(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                currentValue = param.currentValue,
                possibleValues = items,
                onSelect = remember(newValueState) { SetNewValue(newValueState) })
        } else if (param.type == "mac") MacPicker(
            currentMac = param.currentValue,
            onWrite = remember(newValueState) { SetNewValue(newValueState) },
            setReady = remember(enabledState) { SetReady(enabledState) }
        )
        else if (param.type == "short") {
            // Only the exact format "hex" selects HexShortPicker; any other format, null included,
            // falls through to ShortPicker.
            if (param.format == "hex")
                HexShortPicker(
                    modifier = with(cardScope) { Modifier.align(Alignment.CenterHorizontally) },
                    currentValue = param.currentValue,
                    onWrite = remember(newValueState) { SetNewValue(newValueState) },
                    setReady = remember(enabledState) { SetReady(enabledState) }
                )
            else ShortPicker(
                modifier = with(cardScope) { Modifier.align(Alignment.CenterHorizontally) },
                currentValue = param.currentValue,
                onWrite = remember(newValueState) { SetNewValue(newValueState) },
                setReady = remember(enabledState) { SetReady(enabledState) }
            )
        } else if (param.from.isNotNull() && param.to.isNotNull()) {
            // Reached only when both bounds are non-null, which is what keeps the !! below from
            // throwing. When no branch matches, no picker is shown and the button keeps whatever
            // enabledState already holds.
            IntervalPicker(
                modifier = with(cardScope) { Modifier.align(Alignment.CenterHorizontally) },
                from = param.from!!,
                to = param.to!!,
                currentValue = param.currentValue,
                onWrite = remember(newValueState) { SetNewValue(newValueState) },
                setReady = remember(enabledState) { SetReady(enabledState) }
            )
        }
        // Reading enabledState.value here ties the button's enabled look to the readiness reported
        // by the pickers.
        TextButton(
            modifier = with(cardScope) { Modifier.align(Alignment.End) },
            enabled = enabledState.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = primaryColor,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = Color.Gray
            ),
            onClick = remember(onWrite, newValueState, onDismiss) {
                // The handler is remembered per key set, so one instance is reused until onWrite,
                // onDismiss or the state object changes.
                WriteAndDismiss(onWrite, onDismiss, newValueState)
            }

        ) {
            Text(
                "Записать"
            )
        }
    }
}
