/*
 * Renders the trip-parameters form from which a waybill is requested, plus helpers that turn
 * stored kind codes and trailer fields into display text. TripParamsScreen reads the
 * server-provided WaybillOptionsDto and the saved choice from TripScreenState, keeps each user
 * pick in saveable Compose state, and derives the block, intercity and submit-enabled flags from
 * those picks on every recomposition. The private row composables only draw and report taps; all
 * selection rules live in TripParamsScreen. On submit, the picks are packed into a TripSelection
 * and passed to onSubmit together with the "remember choice" flag.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.torreza.blackgroup.greeenway.data.remote.dto.TrailerOptionDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.theme.LocalIsLightTheme

/** Значение вида сообщения «междугородное»: только для него доступен многодневный рейс. */
private const val MESSAGE_INTERCITY = "intercity"

/** Подпись вида перевозки: известные значения — по справочнику, остальные — из списка сервера. */
fun transportKindLabel(value: String?, options: WaybillOptionsDto?): String? = when (value) {
    // A null code gives null. The four known codes map to fixed labels without looking at options,
    // so they resolve even when options is null. Any other code takes the label of the first
    // matching entry in options.transportKinds, or null if options is null or nothing matches.
    null -> null
    "own_needs" -> "Перевозка для собственных нужд"
    "charter" -> "Перевозка пассажиров и багажа по заказу"
    "commercial" -> "Коммерческая перевозка"
    "regular" -> "Регулярная перевозка пассажиров и багажа"
    else -> options?.transportKinds?.firstOrNull { it.value == value }?.label
}

/** Подпись вида сообщения: известные значения — по справочнику, остальные — из списка сервера. */
fun messageKindLabel(value: String?, options: WaybillOptionsDto?): String? = when (value) {
    // Uses the same lookup order as transportKindLabel. MESSAGE_INTERCITY is shared with the
    // screen, so the label and the multi-day check test the same code.
    null -> null
    MESSAGE_INTERCITY -> "Междугородное"
    "city" -> "Городское"
    "suburban" -> "Пригородное"
    else -> options?.messageKinds?.firstOrNull { it.value == value }?.label
}

/**
 * Экран параметров рейса: вид перевозки, вид сообщения, многодневность, дополнительные поля и прицепы.
 * Блоки показываются по данным из [WaybillOptionsDto].
 */
@Composable
fun TripParamsScreen(
    state: TripScreenState,
    vehicleTitle: String?,
    onSubmit: (TripSelection, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // Both values are re-read on every recomposition, and they serve as keys for the saveable
    // state below.
    val options = state.options
    val saved = state.saved

    // The saved kind is restored only if the current options still offer it. For example, a saved
    // "charter" against a list without "charter" starts as null and forces a new pick. Because
    // saved and options are keys, a change in either re-initialises the state and drops the user's
    // current pick.
    val transportKind = rememberSaveable(saved, options) {
        mutableStateOf(saved?.transportKind?.takeIf { v -> options.transportKinds.any { it.value == v } })
    }
    // Uses the same restore rule and keys as transportKind, checked against options.messageKinds.
    val messageKind = rememberSaveable(saved, options) {
        mutableStateOf(saved?.messageKind?.takeIf { v -> options.messageKinds.any { it.value == v } })
    }
    // This state is unkeyed, so it survives changes to options. It is cleared only by the
    // LaunchedEffect below when the message kind stops being intercity.
    val isMultiDay = rememberSaveable { mutableStateOf(false) }
    // The switch starts on whenever a saved choice exists, and off otherwise. It resets when saved
    // changes.
    val saveChoice = rememberSaveable(saved) { mutableStateOf(saved != null) }
    // Прицепы — через запятую (сохранение порядка): первый выбранный = первый в путевом листе.
    // Keyed by options like the kinds, so a trailer the new list no longer offers is not kept.
    val trailersCsv = rememberSaveable(options) { mutableStateOf("") }
    // IDs are held as one comma-joined string in saveable state. Dropping empty pieces turns ""
    // into an empty list instead of [""]. This relies on IDs containing no commas.
    val trailerIds = trailersCsv.value.split(',').filter { it.isNotEmpty() }
    // Дополнительные поля рейса — локальный стейт, ключ = key поля с сервера.
    val extraFieldValues = options.extraFields.associate { field ->
        field.key to rememberSaveable(field.key) { mutableStateOf("") }
    }

    // Derived from the current message kind on each recomposition. It drives both the
    // LaunchedEffect reset and the enabled state of the multi-day row.
    val isIntercity = messageKind.value == MESSAGE_INTERCITY
    // Многодневность доступна только для междугородного; сняли выбор — сбрасываем флаг.
    LaunchedEffect(isIntercity) { if (!isIntercity) isMultiDay.value = false }

    // Блокировка сменного тахографа: сработала → рейс недоступен, пока не исключён по условию.
    val gate = options.tachographBlock
    // Exemption needs every non-null condition in exemptWhen to equal the current pick, and a null
    // condition matches anything. For example, exemptWhen(transportKind = "own_needs", messageKind
    // = null) exempts any own_needs trip. A gate without exemptWhen gives false, so it blocks
    // regardless of the picks.
    val isExempt = gate?.exemptWhen?.let { ex ->
        (ex.transportKind == null || ex.transportKind == transportKind.value) &&
            (ex.messageKind == null || ex.messageKind == messageKind.value)
    } ?: false
    // With no gate the trip is never blocked, whatever is selected.
    val isBlocked = gate != null && !isExempt

    // An empty list needs no pick. For example, if transportKinds is empty, messageKinds is
    // non-empty and messageKind is null, the result is false. Extra fields and trailers never
    // affect this flag.
    val canSubmit = (options.transportKinds.isEmpty() || transportKind.value != null) &&
        (options.messageKinds.isEmpty() || messageKind.value != null) &&
        !isBlocked

    // The layout is a fixed header row, a weighted scrolling body, and a bottom button column that
    // stays outside the scroll.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only calls onBack. No state is saved or cleared here.
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Параметры рейса",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // weight(1f) gives the scroll area the height left over after the header and button,
            // so the button stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 4.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The line is hidden only for null. A blank title still shows as the bare prefix.
                if (vehicleTitle != null) {
                    Text(
                        text = "Автомобиль: $vehicleTitle",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }

                // Сменный тахограф: рейс недоступен, пока не исключён по условию.
                gate?.let { g ->
                    if (isBlocked) TachographWarning(message = g.message, description = g.description)
                }

                // With no choices, the fixed kind is shown read-only, and only if its label is
                // non-blank; otherwise the whole section is omitted. Submit then sends null for
                // the transport kind.
                if (options.transportKinds.isEmpty()) {
                    // Выбора нет — тип перевозки фиксирован, показываем справочно.
                    val fixedLabel = options.fixedTransportKind?.label?.takeIf { it.isNotBlank() }
                    if (fixedLabel != null) {
                        SectionTitle("Вид перевозки")
                        Text(
                            text = fixedLabel,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                        )
                    }
                } else {
                    SectionTitle("Вид перевозки")
                    // Each tap replaces the single selected value, so the choice behaves like a
                    // radio group.
                    options.transportKinds.forEach { kind ->
                        ChoiceRow(
                            selected = transportKind.value == kind.value,
                            title = kind.label,
                            hint = null,
                            onClick = { transportKind.value = kind.value },
                        )
                    }
                }

                // The section is omitted when the list is empty, and submit then sends null for
                // the message kind.
                if (options.messageKinds.isNotEmpty()) {
                    SectionTitle("Вид сообщения")
                    options.messageKinds.forEach { kind ->
                        ChoiceRow(
                            selected = messageKind.value == kind.value,
                            title = kind.label,
                            hint = kind.hint,
                            onClick = { messageKind.value = kind.value },
                        )
                    }
                }

                // The row appears only when the server sends multiDay. Outside intercity it is
                // drawn disabled rather than hidden.
                options.multiDay?.let { md ->
                    MultiDayRow(
                        checked = isMultiDay.value,
                        enabled = isIntercity,
                        maxDays = md.maxDays,
                        warning = md.warning,
                        onCheckedChange = { isMultiDay.value = it },
                    )
                }

                // These fields are optional: they are not checked by canSubmit, and untouched ones
                // are sent as empty strings.
                if (options.extraFields.isNotEmpty()) {
                    SectionTitle("Дополнительные данные рейса")
                    Text(
                        text = "Необязательно",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    options.extraFields.forEach { field ->
                        val value = extraFieldValues.getValue(field.key)
                        // Input is cut to maxLength on every change. With maxLength 5, pasting
                        // "ABCDEFG" keeps "ABCDE".
                        OutlinedTextField(
                            value = value.value,
                            onValueChange = { value.value = it.take(field.maxLength) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(field.label) },
                            singleLine = true,
                        )
                    }
                }

                // The block exists only when options.trailers is non-null. An empty item list
                // still shows a notice from TrailersPicker.
                options.trailers?.let { tr ->
                    SectionTitle("Прицепы")
                    TrailersPicker(
                        items = tr.items,
                        max = tr.max,
                        selected = trailerIds,
                        onToggle = { id ->
                            val next = if (id in trailerIds) {
                                // Removing an ID keeps the others in their original order.
                                trailerIds.filter { it != id }
                            } else if (trailerIds.size < tr.max) {
                                // New IDs are appended, so list order equals tap order and thus
                                // the order on the waybill. With max 2 and [a, b] selected,
                                // tapping c changes nothing; tapping a gives [b], and then tapping
                                // c gives [b, c].
                                trailerIds + id
                            } else {
                                // This guard repeats the limit even though TrailersPicker already
                                // disables extra rows.
                                trailerIds // лимит прицепов исчерпан
                            }
                            trailersCsv.value = next.joinToString(",")
                        },
                    )
                }

                // The switch only sets the flag passed to onSubmit. What is remembered is decided
                // by the caller.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Запомнить выбор",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                        )
                        Text(
                            text = "Вид перевозки и вид сообщения подставятся в следующий раз",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Switch(
                        checked = saveChoice.value,
                        onCheckedChange = { saveChoice.value = it },
                    )
                }
            }

            Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                // Arguments are positional in TripSelection's order: transport kind, message kind,
                // trailer IDs, extra field values, multi-day flag.
                PrimaryButton(
                    text = "Получить путевой лист",
                    onClick = {
                        onSubmit(
                            TripSelection(
                                if (options.transportKinds.isEmpty()) null else transportKind.value,
                                if (options.messageKinds.isEmpty()) null else messageKind.value,
                                trailerIds,
                                extraFieldValues.mapValues { it.value.value },
                                // Значение доступно только для междугородного сообщения.
                                isMultiDay.value && isIntercity,
                            ),
                            saveChoice.value,
                        )
                    },
                    enabled = canSubmit,
                )
            }
        }
    }
}

/**
 * The 6 dp spacer adds to the parent's 10 dp spacedBy gap, so section titles get extra room above
 * them.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(6.dp))
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One selectable option row; the caller decides what a tap does.
 */
@Composable
private fun ChoiceRow(
    selected: Boolean,
    title: String,
    hint: String?,
    onClick: () -> Unit,
) {
    // The whole card is the click target. The border only marks the selected row.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (selected) {
            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
        } else {
            null
        },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick = null makes the radio display-only, so taps reach the surface's clickable.
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                )
                // A null or blank hint adds no second line.
                if (!hint.isNullOrBlank()) {
                    Text(
                        text = hint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * Переключатель «Многодневный рейс». Доступен только для междугородного сообщения:
 * при другом виде сообщения блок неактивен (приглушён) и выключен. Рядом —
 * срок действия путевого листа, а при включённом переключателе — предупреждение, если оно задано.
 */
@Composable
private fun MultiDayRow(
    checked: Boolean,
    enabled: Boolean,
    maxDays: Int,
    warning: String?,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The switch shows checked && enabled, so a stale true flag is drawn as off while the row is
    // disabled.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Многодневный рейс",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.4f),
                        fontSize = 15.sp,
                    )
                    // When enabled, this line shows maxDays as given; when disabled, it explains
                    // why the row is unavailable.
                    Text(
                        text = if (enabled) {
                            "Путевой лист действует до $maxDays сут."
                        } else {
                            "Доступен только для междугородного сообщения"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Switch(
                    checked = checked && enabled,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled,
                )
            }
            // The warning needs all three conditions: switched on, enabled, and non-blank text.
            if (checked && enabled && !warning.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                // Picks WarnAmberOnLight when LocalIsLightTheme is true, and WarnAmber otherwise,
                // the same rule TachographWarning uses.
                val isLight = LocalIsLightTheme.current
                Text(
                    text = warning,
                    color = if (isLight) WarnAmberOnLight else WarnAmber,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Draws the trailer list and reports taps by ID. Ordering and the limit on adding are enforced by
 * onToggle in the caller.
 */
@Composable
private fun TrailersPicker(
    items: List<TrailerOptionDto>,
    max: Int,
    selected: List<String>,
    onToggle: (String) -> Unit,
) {
    // With no items, only the notice is shown and the early return skips the hint text and rows.
    if (items.isEmpty()) {
        Text(
            text = "Свободных прицепов нет: рейс будет без прицепа.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        return
    }
    Text(
        text = "Без прицепа ничего не отмечайте. Можно выбрать до $max, порядок выбора совпадает с порядком в путевом листе.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    // Each pass reads the trailer's position in selected: -1 means unselected, otherwise it
    // becomes the 1-based number drawn on the row.
    items.forEach { option ->
        val index = selected.indexOf(option.id)
        val isSelected = index >= 0
        // Selected rows stay clickable so they can be deselected, while unselected rows are
        // disabled once the limit is reached. With max 1 and [x] selected, x stays active and
        // every other row is dimmed to 0.4 alpha.
        val canSelectMore = isSelected || selected.size < max
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = canSelectMore) { onToggle(option.id) },
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = if (isSelected) {
                BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
            } else {
                null
            },
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange = null leaves the checkbox display-only; taps go to the surface.
                Checkbox(checked = isSelected, onCheckedChange = null, enabled = canSelectMore)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = trailerTitle(option.brand, option.model, option.licensePlate),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (canSelectMore) 1f else 0.4f),
                    fontSize = 15.sp,
                )
                if (isSelected) {
                    // Номер в путевом листе: первый выбранный = первый.
                    Text(
                        text = (index + 1).toString(),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Keeps the order number off the card's right edge.
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
    }
}

/** «Марка Модель, Госномер»; пустые части отбрасываются. */
fun trailerTitle(brand: String?, model: String?, licensePlate: String?): String {
    // Null and blank parts are dropped before joining. Brand "B", a blank model and plate "P1"
    // give "B, P1".
    val makeModel = listOfNotNull(brand, model).filter { it.isNotBlank() }.joinToString(" ")
    val head = listOfNotNull(makeModel.takeIf { it.isNotBlank() }, licensePlate?.takeIf { it.isNotBlank() })
        .joinToString(", ")
    // If every part is null or blank, the generic "Прицеп" is returned so a row is never empty.
    return head.ifBlank { "Прицеп" }
}

/** Предупреждение о блокировке рейса сменным тахографом. */
@Composable
private fun TachographWarning(message: String?, description: String?) {
    // One tint is shared by the icon and both texts.
    val isLight = LocalIsLightTheme.current
    val tint = if (isLight) WarnAmberOnLight else WarnAmber
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = Icons.Rounded.WarningAmber,
            contentDescription = null,
            tint = tint,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column {
            // The fallback applies only to a null message; a blank message is shown as-is.
            Text(
                text = message ?: "Рейс на этой машине сейчас недоступен",
                color = tint,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The description line is skipped when it is null or blank.
            if (!description.isNullOrBlank()) {
                Text(
                    text = description,
                    color = tint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/** Цвета предупреждений для тёмной и светлой темы. */
private val WarnAmber = Color(0xFFFFA000)
/**
 * Used by both TachographWarning and the multi-day warning text, chosen by LocalIsLightTheme.
 */
private val WarnAmberOnLight = Color(0xFFB26A00)
