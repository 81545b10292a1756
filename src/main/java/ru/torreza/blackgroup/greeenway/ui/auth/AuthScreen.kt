/*
 * Shows the sign-in flow as one scrolling column whose body is chosen by state.stage, with a
 * support dialog drawn on top no matter which stage is shown. Phone and PIN input, stage steps and
 * the support dialog call the AuthViewModel directly. Login, logout, session retry or reset, and
 * the unsent-exam choices come in as lambdas from the caller. Small private helpers draw the
 * heading, the error line, the sign-out row and the PIN keypad, so every stage looks the same. All
 * visible values come from AuthUiState, and the screen keeps no state of its own except scroll
 * position.
 */
package ru.torreza.blackgroup.greeenway.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.torreza.blackgroup.greeenway.ui.CloseSupportAction
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.BrandLogo
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/**
 * Вход: номер телефона, PIN-код с клавиатуры, затем шаги, которых требует сервер (условия, смена
 * PIN-кода), и досылка неотправленных осмотров. Ввод идёт в [viewModel] — тот же экземпляр, что у
 * RootScreen.
 */
@Composable
fun AuthScreen(
    state: AuthUiState,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onLogoutAll: () -> Unit,
    onResetSession: () -> Unit,
    onRetryLogin: () -> Unit,
    onConfirmDataLoss: () -> Unit,
    onDataLossBack: () -> Unit,
    onAbortShippingResume: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    // Vertical scroll plus imePadding and systemBarsPadding keep the buttons and keypad reachable
    // when the soft keyboard is open or the screen is short.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandLogo(72.dp)
        when (state.stage) {
            AuthStage.PHONE -> {
                Title("Вход", "Введите номер телефона, который указан в вашем автопарке")
                // The field shows state.phone, which onPhoneChanged has already filtered to digits
                // and '+' and cut to 16 characters, so other typed characters never appear.
                OutlinedTextField(
                    value = state.phone,
                    onValueChange = viewModel::onPhoneChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Номер телефона") },
                    placeholder = { Text("+7 900 000-00-00") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                // Message draws nothing when message is null, for example after submitPhone
                // accepts the number.
                Message(state.message)
                // submitPhone moves to the PIN stage only if the number normalizes to +7 and ten
                // digits; otherwise it sets the message shown just above.
                PrimaryButton("Далее", viewModel::submitPhone)
                TextButton(onClick = viewModel::openSupport) { Text("Не получается войти?") }
            }
            AuthStage.PIN -> {
                // The phone typed on the previous stage is shown as the subtitle, so the driver
                // can see which number the PIN is for.
                Title("Введите PIN-код", state.phone)
                PinEntry(state, viewModel)
                Message(state.message)
                // Enabled only when exactly PIN_LENGTH digits are in; login() checks the same
                // condition and also ignores taps while busy.
                PrimaryButton("Войти", onLogin, enabled = state.pin.length == PIN_LENGTH, loading = state.busy)
                TextButton(onClick = viewModel::backToPhone) { Text("Изменить номер") }
                TextButton(onClick = viewModel::openSupport) { Text("Не получается войти?") }
            }
            AuthStage.POLICY -> {
                Title(
                    "Условия использования",
                    "Чтобы продолжить работу, примите пользовательское соглашение и согласие на обработку персональных данных.",
                )
                Message(state.message)
                PrimaryButton("Принимаю", viewModel::acceptPolicy, loading = state.busy)
                // Offered only when the profile has an active waybill; backToWaybill checks the
                // same condition before leaving this stage.
                if (state.me?.activeWaybill != null) BackToWaybill(viewModel)
                SignOut(onLogout, onLogoutAll)
            }
            // Every PIN-change step reuses the same keypad, and pinChangeStep picks the heading.
            // CURRENT appears only when no PIN is remembered from this sign-in.
            AuthStage.CHANGE_PIN -> {
                Title(
                    when (state.pinChangeStep) {
                        PinChangeStep.CURRENT -> "Введите текущий PIN-код"
                        PinChangeStep.NEW -> "Придумайте новый PIN-код"
                        PinChangeStep.CONFIRM -> "Повторите новый PIN-код"
                    },
                    "После смены PIN-кода сеансы на других устройствах завершатся.",
                )
                PinEntry(state, viewModel)
                Message(state.message)
                // One button moves through the steps. It reads "Save" only on CONFIRM, the one
                // step where submitNewPin contacts the server.
                PrimaryButton(
                    if (state.pinChangeStep == PinChangeStep.CONFIRM) "Сохранить" else "Далее",
                    viewModel::submitNewPin,
                    enabled = state.pin.length == PIN_LENGTH,
                    loading = state.busy,
                )
                if (state.me?.activeWaybill != null) BackToWaybill(viewModel)
                SignOut(onLogout, onLogoutAll)
            }
            // Reached when the stored session could not be checked and no cached profile exists.
            // Retry reruns the check, and the text button drops the stored session.
            AuthStage.RESTORE_FAILED -> {
                Title("Не удалось проверить вход", "Проверьте подключение к интернету и повторите.")
                Message(state.message)
                PrimaryButton("Повторить", onRetryLogin, loading = state.busy)
                TextButton(onClick = onResetSession) { Text("Войти заново") }
            }
            AuthStage.SHIPPING -> {
                Title("Отправляем данные осмотра", "Пройденный ранее осмотр ещё не дошёл до сервера.")
                // shippingProgress is (finished exams + current exam's fraction) / exam count. For
                // example, the second of 4 exams at half done gives (1 + 0.5) / 4 = 0.375.
                LinearProgressIndicator(progress = { state.shippingProgress }, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = onAbortShippingResume) { Text("Отправить позже") }
            }
            AuthStage.DATA_LOSS -> {
                Title("Данные осмотра не отправлены", "Если удалить их, осмотр придётся пройти заново.")
                Message(state.message)
                // Retry starts the upload again from the whole list of staged exam folders, not
                // from the one that failed.
                PrimaryButton("Повторить", onDataLossBack)
                TextButton(onClick = onAbortShippingResume) { Text("Отправить позже") }
                // This is the only button that deletes the unsent exams; the error colour marks it
                // as the destructive choice.
                TextButton(onClick = onConfirmDataLoss) { Text("Удалить данные", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    // Drawn outside the Column, so it covers whichever stage is showing.
    if (state.supportOpen) {
        // The same action closes the dialog on both confirm and dismiss.
        val close = CloseSupportAction(viewModel)
        AppDialog(
            title = "Не получается войти?",
            message = "Обратитесь к диспетчеру вашего автопарка: он проверит номер телефона и поможет восстановить PIN-код.",
            confirmText = "Понятно",
            onConfirm = close,
            onDismiss = close,
            singleButton = true,
        )
    }
}

@Composable
private fun Title(title: String, subtitle: String) {
    Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
}

@Composable
private fun Message(message: String?) {
    // A null message adds no Text at all, so the column closes the gap.
    message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center) }
}

@Composable
private fun BackToWaybill(viewModel: AuthViewModel) {
    OutlinedButton(onClick = viewModel::backToWaybill, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text("Вернуться к путевому листу")
    }
}

@Composable
private fun SignOut(onLogout: () -> Unit, onLogoutAll: () -> Unit) {
    // Both callbacks come from the caller; the second one leads to a PIN change before sign-out.
    Row(horizontalArrangement = Arrangement.Center) {
        TextButton(onClick = onLogout) { Text("Выйти") }
        TextButton(onClick = onLogoutAll) { Text("Выйти на всех устройствах") }
    }
}

/** Точки введённых цифр и цифровая клавиатура. */
@Composable
private fun PinEntry(state: AuthUiState, viewModel: AuthViewModel) {
    // Dot i is filled while i < pin.length. With 2 digits entered, the first two of the 4 dots are
    // filled.
    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        repeat(PIN_LENGTH) { i ->
            val filled = i < state.pin.length
            Box(
                Modifier.size(16.dp).background(
                    if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    CircleShape,
                ),
            )
        }
    }
    // Each string is one keypad row. ' ' is an empty cell that keeps 0 under 8, and '<' is
    // backspace.
    listOf("123", "456", "789", " 0<").forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            row.forEach { key ->
                Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                    when (key) {
                        ' ' -> Spacer(Modifier.size(72.dp))
                        '<' -> IconButton(onClick = viewModel::onPinBackspace, enabled = !state.busy) {
                            Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "Стереть")
                        }
                        else -> TextButton(onClick = { viewModel.onPinDigit(key) }, enabled = !state.busy, modifier = Modifier.size(72.dp)) {
                            Text(key.toString(), fontSize = 26.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
