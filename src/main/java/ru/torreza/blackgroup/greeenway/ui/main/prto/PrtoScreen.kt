/*
 * Shows an editor for the ПРТО window's start and end times and the parking address, and saves
 * them through PrtoWindowViewModel. The screen binds the view model to the incoming prto, reads
 * its editable state and calls its setters; choosing "on the map" replaces the whole form with
 * AddressMapScreen until that screen calls back. Saving uses the change set from vm.changes(prto):
 * if it needs confirmation, a dialog first says when the new values take effect, and after a
 * successful save reloadMe re-reads /me. TimeRow and TimeWheels together edit one time field as
 * minutes from midnight, and Hint draws the secondary texts.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import ru.torreza.blackgroup.greeenway.core.prto.crossesMidnight
import ru.torreza.blackgroup.greeenway.core.prto.describeIsoMoment
import ru.torreza.blackgroup.greeenway.core.prto.describeMoment
import ru.torreza.blackgroup.greeenway.core.prto.durationLabel
import ru.torreza.blackgroup.greeenway.core.prto.formatHm
import ru.torreza.blackgroup.greeenway.core.prto.isoPassed
import ru.torreza.blackgroup.greeenway.core.prto.parseHm
import ru.torreza.blackgroup.greeenway.core.prto.previewAddressStart
import ru.torreza.blackgroup.greeenway.core.prto.previewWindowStart
import ru.torreza.blackgroup.greeenway.core.prto.windowDurationMinutes
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowDto
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.AppErrorDialog
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.components.WheelPicker

// Граница временного окна: начало или конец.
private enum class TimeField { START, END }

/**
 * Labels "00".."23" and "00".."59": a label's list index equals its value, so TimeWheels can use a
 * wheel index directly as hours or minutes.
 */
private val HOURS = (0..23).map { "%02d".format(it) }
private val MINUTES = (0..59).map { "%02d".format(it) }

/**
 * Экран «Окно ПРТО» (подэкран профиля): начало и конец окна, место стоянки (подсказки или карта)
 * и сохранение. [prto] — настройка из /me; после сохранения /me перечитывается ([reloadMe]:
 * по умолчанию AuthViewModel активности — тот же, что у RootScreen).
 */
@Composable
fun PrtoScreen(
    prto: PrtoWindowDto,
    onBack: () -> Unit,
    vm: PrtoWindowViewModel = hiltViewModel(),
    mapVm: AddressMapViewModel = hiltViewModel(),
    reloadMe: () -> Unit = hiltViewModel<AuthViewModel>()::reloadMe,
) {
    // Keyed on prto, so bind runs once per distinct prto value rather than on every recomposition.
    LaunchedEffect(prto) { vm.bind(prto) }
    var showMap by remember { mutableStateOf(false) }
    // One-shot flag set when the map screen asks for manual entry; the effect that focuses the
    // address field consumes it.
    var focusAddress by remember { mutableStateOf(false) }
    // Because of the early return, the states remembered below leave the composition while the map
    // is open, so on return the open wheel, the pending confirmation and any error start over from
    // their defaults.
    if (showMap) {
        // The point's first and second become the address's two coordinates; an initial address
        // goes to the map only when text is present, and it may carry null coordinates.
        val point = vm.getAddressPoint()
        AddressMapScreen(
            vm = mapVm,
            initial = vm.addressText.takeIf { it.isNotBlank() }?.let { PrtoAddressDto(it, point?.first, point?.second) },
            onBack = { showMap = false },
            onConfirm = { vm.setAddressFromMap(it); showMap = false },
            onManual = { showMap = false; focusAddress = true },
        )
        return
    }

    var editing by remember { mutableStateOf<TimeField?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val addressFocus = remember { FocusRequester() }
    // Runs after the form is composed, so the focus requester is already attached to the address
    // field; the flag is reset so the next manual request sets it to true again and refocuses.
    LaunchedEffect(focusAddress) { if (focusAddress) { addressFocus.requestFocus(); focusAddress = false } }
    // Keyed on vm.saved, so each new saved value restarts the timer: the "Сохранено." hint stays
    // for 3000 ms and is then cleared, and a change during the delay cancels the old wait.
    LaunchedEffect(vm.saved) { if (vm.saved != null) { delay(3000); vm.clearSaved() } }

    // Recomputed on every recomposition from the current edits and prto; save() sends the change
    // set as it was at this composition.
    val changes = vm.changes(prto)
    val valid = vm.windowValid(prto)
    // On success reloadMe refreshes /me; on failure the message goes into error, which opens the
    // error dialog at the end of the screen.
    fun save() = vm.save(changes, onSaved = { reloadMe() }, onError = { error = it })

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            // Снизу — отступ под нижнее меню, как у других подэкранов профиля: иначе «Сохранить» остаётся под ним.
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад") }
                ScreenHeader("Окно ПРТО", "Время окна и место стоянки автомобиля")
            }

            Text("Окно", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            // Tapping a row opens its wheels, or closes them if they are already open; editing
            // holds a single field, so opening one row closes the other.
            TimeRow("Начало", vm.start, editing == TimeField.START) {
                editing = if (editing == TimeField.START) null else TimeField.START
            }
            // A getter is passed instead of the value, because the wheels read the current time
            // only when they report a selection.
            if (editing == TimeField.START) TimeWheels({ vm.start }, vm::setStart)
            TimeRow("Конец", vm.end, editing == TimeField.END) {
                editing = if (editing == TimeField.END) null else TimeField.END
            }
            if (editing == TimeField.END) TimeWheels({ vm.end }, vm::setEnd)
            val s = vm.start
            val e = vm.end
            // The duration appears only once both ends are set, with a suffix when crossesMidnight
            // reports that the window spans midnight.
            if (s != null && e != null) {
                Hint("Длительность: " + durationLabel(windowDurationMinutes(s, e)) +
                    if (crossesMidnight(s, e)) ", через полночь" else "")
            }
            // The limits in the text come from prto.limits, while validity itself comes from
            // vm.windowValid.
            if (!valid) {
                Hint("Окно должно длиться от ${prto.limits.minHours} до ${prto.limits.maxHours} часов.", error = true)
            }
            // The hint only informs the user: the Save button's enabled state does not depend on
            // windowChangeAllowedAt.
            if (!isoPassed(prto.windowChangeAllowedAt)) {
                Hint("Изменить окно снова можно ${describeIsoMoment(prto.windowChangeAllowedAt)}.")
            }

            Text("Место стоянки", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            // The focus requester lets the manual-entry flag move focus here after leaving the
            // map.
            OutlinedTextField(
                value = vm.addressText,
                onValueChange = vm::onAddressInput,
                modifier = Modifier.fillMaxWidth().focusRequester(addressFocus),
                label = { Text("Адрес") },
            )
            if (vm.suggestions.isNotEmpty()) {
                Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
                    Column(Modifier.padding(horizontal = 14.dp)) {
                        // A divider goes before every row except the first, so it only ever sits
                        // between suggestions.
                        vm.suggestions.forEachIndexed { i, dto ->
                            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            Row(
                                Modifier.fillMaxWidth().clickable { vm.pickSuggestion(dto) }.padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Rounded.Place, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.size(10.dp))
                                Text(dto.text, fontSize = 15.sp)
                            }
                        }
                    }
                }
            }
            // Typed text is still accepted when suggestions are unavailable; only the list is
            // missing.
            if (!vm.suggestionsAvailable) Hint("Подсказки адресов сейчас недоступны.")
            if (!isoPassed(prto.addressChangeAllowedAt)) {
                Hint("Изменить адрес снова можно ${describeIsoMoment(prto.addressChangeAllowedAt)}.")
            }
            // Suggestions are dismissed before the form is swapped for the map screen.
            OutlinedButton(onClick = { vm.dismissSuggestions(); showMap = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.Map, null, Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text("Выбрать на карте")
            }

            // Enabled only for a non-empty change set with a valid window; when changes need
            // confirmation, the click opens the dialog instead of saving.
            PrimaryButton(
                text = "Сохранить",
                onClick = { if (changes.needsConfirm) confirm = true else save() },
                enabled = !changes.isEmpty && valid,
                loading = vm.saving,
            )
            if (vm.saved != null) Hint("Сохранено.")
        }
    }

    if (confirm) {
        // A window preview appears only when the window changed and it is not the first one set.
        val window = changes.window?.takeIf { !changes.windowIsFirst }
        AppDialog(
            title = "Сохранить изменения?",
            message = listOfNotNull(
                window?.let { w -> parseHm(w.start)?.let { "Новое окно начнёт действовать ${describeMoment(previewWindowStart(it))}." } },
                changes.address?.takeIf { !changes.addressIsFirst }
                    ?.let { "Новый адрес начнёт действовать ${describeMoment(previewAddressStart())}." },
                "Следующее изменение будет доступно не сразу.",
            ).joinToString(" "),
            confirmText = "Сохранить",
            onConfirm = { confirm = false; save() },
            onDismiss = { confirm = false },
        )
    }
    // Dismissing the error dialog sets error back to null, which hides it.
    error?.let { AppErrorDialog("Не удалось сохранить", it) { error = null } }
}

/** Строка поля времени; тап раскрывает или сворачивает колёса выбора под ней. */
@Composable
private fun TimeRow(title: String, minutes: Int?, open: Boolean, onClick: () -> Unit) {
    // Elevation is 4 dp while the row's wheels are open and 1 dp otherwise, which marks the
    // expanded row.
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        tonalElevation = if (open) 4.dp else 1.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 16.sp)
            // An unset time shows as "--:--".
            Text(minutes?.let(::formatHm) ?: "--:--", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Колёса часов и минут; [onChange] получает минуты от полуночи. */
@Composable
private fun TimeWheels(value: () -> Int?, onChange: (Int) -> Unit) {
    // The wheels keep their first callbacks, so the value is read when a wheel reports, not here;
    // they report their centred value once at start, which an unset field takes as its value.
    val current = value() ?: 0
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Keeps the minutes and replaces the hours: with 9:45 (585) and hour 13 picked, 13 * 60 +
        // 585 % 60 = 825, which is 13:45; an unset value counts as 0.
        WheelPicker(HOURS, current / 60, onSelected = { h -> onChange(h * 60 + (value() ?: 0) % 60) })
        Text(":", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        // Keeps the hours and replaces the minutes: with 585 and minute 5 picked, 585 / 60 * 60 +
        // 5 = 545, which is 9:05.
        WheelPicker(MINUTES, current % 60, onSelected = { m -> onChange((value() ?: 0) / 60 * 60 + m) })
    }
}

/**
 * Error hints use the theme's error colour and all others use onSurfaceVariant, at one shared
 * size.
 */
@Composable
private fun Hint(text: String, error: Boolean = false) = Text(
    text,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    fontSize = 14.sp,
    lineHeight = 20.sp,
)
