/*
 * Draws the settings screen with Compose from the state that SettingsViewModel publishes, and
 * sends user actions back to the view model. The view model owns the showTimeoutPopUp flag: the
 * page asks it to open the scan-time dialog when the row is tapped and to close it on dismiss,
 * then redraws when the flag changes. The About section shows fixed text. The support phone row
 * opens the dialer, and the email row opens a send intent through an app chooser.
 */
package ru.mimenix.absolute.coble.layer.ui.page.settings

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.layer.ui.ThickDivider

@Composable
fun SettingsPage(settingsVM: SettingsViewModel) {
    val ctx = LocalContext.current
    // collectAsState with no initial value works on a StateFlow, so the current value shows at
    // once and each new value triggers a recomposition.
    val stateDelegate = settingsVM.state.collectAsState()
    // The value is unwrapped here for this page, but the State holder is kept so the dialog can be
    // given the holder and read the latest state itself.
    val state by stateDelegate
    // The dialog is in the composition only while the flag is true, so whether it shows depends
    // entirely on the view model changing the flag.
    if (state.showTimeoutPopUp) {
        Dialog(onDismissRequest = { settingsVM.closeTimeoutPopUp() }) {
            Card {
                // Card's content lambda runs with a ColumnScope receiver, and that receiver is
                // passed on to the function that ScanTimeoutDialogContent returns.
                ScanTimeoutDialogContent(stateDelegate, settingsVM, ctx)(this)
            }
        }
    }

    Column(modifier = Modifier.padding(8.dp)) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)) {
            Text(
                "Настройки",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            ThickDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clickable {
                        // This only asks the view model to change its state; the dialog appears on
                        // the next recomposition once showTimeoutPopUp becomes true.
                        settingsVM.openTimeoutPopUp()
                    }
            ) {
                Text("Время сканирования", fontWeight = FontWeight.Bold)
                Text("${state.timeout} секунд")
            }
            ThickDivider()
        }

        // About
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)) {
            Text(
                "О приложении",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            ThickDivider()
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                Text("Версия", fontWeight = FontWeight.Bold)
                // The version is written here as text, not read from the installed package.
                Text("1.0.0")
            }
            ThickDivider()
            Column(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .fillMaxWidth()
                    .clickable {
                        // ACTION_DIAL only fills in the number in a dialer, so no call permission
                        // is needed. If no activity can handle it, startActivity throws
                        // ActivityNotFoundException, which is a RuntimeException, and the user
                        // sees a toast instead of a crash.
                        try {
                            val callUri = Uri.parse("tel:8-800-000-00-00")
                            val intent = Intent(Intent.ACTION_DIAL, callUri)
                            ctx.startActivity(intent)
                        } catch (e: RuntimeException) {
                            Toast
                                .makeText(ctx, "Произошла ошибка", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
            ) {
                Text("Техническая поддержка", fontWeight = FontWeight.Bold)
                Text("8-800-000-00-00")
            }
            ThickDivider()
            Column(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .fillMaxWidth()
                    .clickable {
                        val intent = Intent(Intent.ACTION_SEND)
                        // EXTRA_EMAIL expects an array of recipients, even when there is only one.
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                        intent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Проблемы с мобильным конфигуратором"
                        )
                        // The message/rfc822 type limits the matching apps to email-capable ones.
                        intent.type = "message/rfc822"
                        // createChooser makes the user pick an app each time instead of using a
                        // saved default.
                        ctx.startActivity(
                            Intent.createChooser(
                                intent,
                                "Choose an Email client : "
                            )
                        )
                    }
            ) {
                Text("Электронная почта", fontWeight = FontWeight.Bold)
                Text("support@company.example")
            }
            ThickDivider()
        }
        Text(
            "© ООО <<Пример>> Все права защищены.",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Image(
            painter = painterResource(id = R.drawable.vega_a_logo2_vertical_gradient),
            modifier = Modifier
                .fillMaxWidth()
                .scale(0.7f),
            contentDescription = "company_logo"
        )
    }
}
