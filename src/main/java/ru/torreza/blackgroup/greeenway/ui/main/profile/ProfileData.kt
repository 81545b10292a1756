/*
 * Shows the driver's personal data or the vehicle data from MeResponse, lets the driver edit it as
 * a draft, then collects document photos and sends a change request. DataScreen reads the rows
 * from MeResponse.fields and shows them read-only until "Изменить данные" creates a ChangeDraft
 * seeded with the displayed text. Edits go into the draft's values map, and ChangeDraft.changes
 * turns them into the request fields. PhotosScreen adds photo URIs to the same draft, recomputes
 * changes and calls onSave. The caller holds the draft in a MutableState shared by both screens;
 * the draft is cleared on cancel or on a successful send, and its photo files are deleted at that
 * point.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineStage
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.DocumentKind
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.core.documents.formatDocumentDate
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.core.documents.parseDocumentDate
import ru.torreza.blackgroup.greeenway.core.documents.stageLabel
import ru.torreza.blackgroup.greeenway.data.remote.dto.DriverDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.repository.ChangeFieldInput
import ru.torreza.blackgroup.greeenway.data.repository.ChangePhotoInput
import ru.torreza.blackgroup.greeenway.ui.components.PhotoTile
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.deletePhotoFile

/**
 * kind is the key for both ChangeDraft.photos and ChangePhotoInput; title and subtitle are only
 * the tile captions passed to PhotoTile.
 */
internal class PhotoSlot(val kind: String, val title: String, val subtitle: String)

/** Раздел данных: заголовок, тип заявки на изменение и снимки документов к ней. */
internal enum class DataKind(val title: String, val targetType: String, val slots: List<PhotoSlot>) {
    /**
     * targetType is compared with the open change requests' targetType to detect a pending
     * request. The order of slots is the tile order in PhotosScreen, which splits them into rows
     * of two, so three slots give one full row and one half row.
     */
    PERSONAL(
        "Личные данные", "personal",
        listOf(
            PhotoSlot("passport", "Паспорт", "Разворот с фотографией"),
            PhotoSlot("license_front", "Удостоверение", "Лицевая сторона"),
            PhotoSlot("license_back", "Удостоверение", "Оборотная сторона"),
        ),
    ),
    VEHICLE(
        "Транспортное средство", "vehicle",
        listOf(
            PhotoSlot("pts", "ПТС", "Страница с данными ТС"),
            PhotoSlot("sts_front", "СТС", "Лицевая сторона"),
            PhotoSlot("sts_back", "СТС", "Оборотная сторона"),
        ),
    ),
}

/**
 * Chooses how a field is validated, which keyboard it gets and whether its draft text is converted
 * to ISO before sending.
 */
private enum class FieldKind { TEXT, DATE, NUMBER }

/** Поле раздела: ключ в заявке, подпись и значение из /me. */
private class DataField(val key: String, val label: String, val value: String?, val kind: FieldKind = FieldKind.TEXT, val editable: Boolean = true) {
    /** Значение на экране: даты — ДД.ММ.ГГГГ. */
    val shown: String? = if (kind == FieldKind.DATE) parseDocumentDate(value)?.let(::formatDocumentDate) ?: value else value
}

/** Черновик заявки: новые значения полей (как на экране) и снимки по видам документов. */
internal class ChangeDraft(initial: Map<String, String>) {
    /**
     * Keyed by DataField.key and holding text exactly as typed, with dates as dd.MM.yyyy. It is a
     * snapshot map, so each keystroke recomposes the text fields and re-evaluates the "Далее"
     * button.
     */
    val values = mutableStateMapOf<String, String>().apply { putAll(initial) }
    /**
     * Keyed by PhotoSlot.kind. Each URI points to a file that the screens delete when it is
     * retaken, removed, cancelled or sent.
     */
    val photos = mutableStateMapOf<String, Uri>()
    /**
     * Drives the send button's loading state; PhotosScreen sets it before calling onSave and
     * resets it only on failure.
     */
    var sending by mutableStateOf(false)
}

/**
 * Null name parts are skipped; if all three are null the result is "", which ProfileList replaces
 * with a fallback title.
 */
internal fun DriverDto.fullName(): String = listOfNotNull(lastName, firstName, middleName).joinToString(" ")

/**
 * "dd" and "MM" need exactly two digits each, so "1.05.1990" does not parse and only "01.05.1990"
 * does.
 */
private val RuDate = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * runCatching turns the DateTimeParseException into null, so callers only check for null.
 */
private fun parseRuDate(text: String): LocalDate? = runCatching { LocalDate.parse(text, RuDate) }.getOrNull()

/**
 * Builds the display and edit rows for a section. PERSONAL always yields nine rows. VEHICLE yields
 * an empty list when there is no active vehicle, and DataScreen shows that case as "not assigned".
 * The phone and mileage rows have editable = false, so they are shown but never enter a draft or a
 * request.
 */
private fun MeResponse.fields(kind: DataKind): List<DataField> = when (kind) {
    DataKind.PERSONAL -> with(driver) {
        listOf(
            DataField("lastName", "Фамилия", lastName),
            DataField("firstName", "Имя", firstName),
            DataField("middleName", "Отчество", middleName),
            DataField("birthDate", "Дата рождения", birthDate, FieldKind.DATE),
            DataField("phone", "Телефон", phone, editable = false),
            DataField("licenseSeries", "Серия удостоверения", licenseSeries),
            DataField("licenseNumber", "Номер удостоверения", licenseNumber),
            DataField("licenseIssueDate", "Дата выдачи", licenseIssueDate, FieldKind.DATE),
            DataField("licenseExpiryDate", "Действует до", licenseExpiryDate, FieldKind.DATE),
        )
    }
    DataKind.VEHICLE -> activeVehicle?.run {
        listOf(
            DataField("brand", "Марка", brand),
            DataField("model", "Модель", model),
            DataField("manufactureYear", "Год выпуска", manufactureYear?.toString(), FieldKind.NUMBER),
            DataField("licensePlate", "Госномер", licensePlate),
            DataField("vin", "VIN", vin),
            DataField("ptsCategory", "Категория", ptsCategory),
            DataField("stsSeries", "Серия СТС", stsSeries),
            DataField("stsNumber", "Номер СТС", stsNumber),
            DataField("currentMileage", "Пробег, км", currentMileage?.toString(), editable = false),
        )
    }.orEmpty()
}

/** Неверное значение поля черновика: дата не в виде ДД.ММ.ГГГГ или не число. */
private fun DataField.invalid(text: String): Boolean = text.isNotBlank() && when (kind) {
    // Blank text is never invalid, which lets a field be cleared. For example "12.5.2020" is
    // invalid, and "12.05.2020" is valid.
    FieldKind.DATE -> parseRuDate(text.trim()) == null
    // The text is trimmed first, so "2015 " passes, while "2015г" or "20,5" fail.
    FieldKind.NUMBER -> text.trim().toLongOrNull() == null
    FieldKind.TEXT -> false
}

/** Изменённые поля черновика для заявки (даты — ISO); null, если какое-то значение неверно. */
private fun ChangeDraft.changes(fields: List<DataField>): List<ChangeFieldInput>? = fields.filter { it.editable }.mapNotNull { f ->
    val text = values[f.key].orEmpty().trim()
    // This return exits changes() itself, not just the lambda, because mapNotNull is inline. One
    // invalid field makes the whole result null, which disables "Далее" and makes the send click
    // do nothing.
    if (f.invalid(text)) return null
    // The draft was seeded from shown, so an untouched field matches and is dropped. For example,
    // birthDate "1990-05-01" is shown as "01.05.1990", and if that text is left unchanged no entry
    // is produced.
    if (text == f.shown.orEmpty()) return@mapNotNull null
    // Empty text becomes a null value, which clears the field. A date is parsed again and
    // re-emitted as ISO, so "01.05.1990" is sent as "1990-05-01". The parse cannot fail here
    // because invalid() has already passed.
    val value = text.ifEmpty { null }?.let { if (f.kind == FieldKind.DATE) parseRuDate(it).toString() else it }
    // numeric tells the request that the value is a number, such as the manufacture year.
    ChangeFieldInput(f.key, value, numeric = f.kind == FieldKind.NUMBER)
}

/**
 * Данные водителя или ТС из /me со сроками документов. Пока по разделу открыта заявка, правка
 * закрыта; «Изменить» открывает поля черновика [draft], «Далее» — снимки документов.
 */
@Composable
internal fun DataScreen(
    me: MeResponse,
    kind: DataKind,
    draft: MutableState<ChangeDraft?>,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onOpenPrto: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val fields = me.fields(kind)
    // A section counts as pending when any open change request has the same targetType. Pending
    // hides the edit button and shows the notice below.
    val pending = me.openChangeRequests.any { it.targetType == kind.targetType }
    // A non-null draft switches the screen into edit mode.
    val edit = draft.value
    ScrollColumn {
        SubHeader(kind.title, onBack)
        if (kind == DataKind.VEHICLE) me.activeVehicle?.licensePlate?.let { PlateBadge(plateParts(it)) }
        if (pending) SectionCard { Text("Заявка на изменение данных проходит проверку. Новые данные появятся после её одобрения.", fontSize = 14.sp) }
        // This branch is reached only for VEHICLE without an active vehicle, since PERSONAL always
        // has rows.
        if (fields.isEmpty()) SectionCard { Text("Транспортное средство не закреплено.", fontSize = 14.sp) }
        else SectionCard {
            fields.forEach { f ->
                if (edit != null && f.editable) {
                    // Reading from the snapshot map during composition subscribes this field to
                    // its own key.
                    val text = edit.values[f.key].orEmpty()
                    // isError uses the same invalid() check that changes() applies, so a red field
                    // is exactly what blocks "Далее". DATE and NUMBER both get the numeric
                    // keyboard, and dots can still be typed for dates.
                    OutlinedTextField(
                        text,
                        { edit.values[f.key] = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(f.label) },
                        placeholder = if (f.kind == FieldKind.DATE) ({ Text("ДД.ММ.ГГГГ") }) else null,
                        isError = f.invalid(text),
                        singleLine = true,
                        keyboardOptions = if (f.kind == FieldKind.TEXT) KeyboardOptions.Default else KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                } else InfoRow(f.label, f.shown)
            }
        }
        if (edit != null) {
            // Enabled only when no field is invalid and at least one editable field differs from
            // its shown value.
            PrimaryButton("Далее: снимки документов", onNext, enabled = !edit.changes(fields).isNullOrEmpty())
            // Photo files are deleted before the draft is dropped; otherwise they would be left in
            // the cache with no URI referring to them.
            TextButton(onClick = {
                edit.photos.values.forEach(context::deletePhotoFile)
                draft.value = null
            }, Modifier.fillMaxWidth()) { Text("Отменить изменения") }
            // While editing, the screen stops here, so documents, carrier, PRTO and the edit
            // button are not shown.
            return@ScrollColumn
        }
        Documents(me, kind)
        // The carrier card appears only on the vehicle screen and only when the active vehicle has
        // a carrier.
        me.activeVehicle?.carrier?.takeIf { kind == DataKind.VEHICLE }?.let { c ->
            SectionCard {
                Text("Перевозчик", fontWeight = FontWeight.SemiBold)
                InfoRow("Название", c.name)
                InfoRow("ИНН", c.inn)
                InfoRow("Разрешение", c.permitNumber)
            }
        }
        // Both conditions are required; ProfileTab passes onOpenPrto only for the vehicle screen.
        if (me.prtoWindow != null && onOpenPrto != null) OutlinedButton(onOpenPrto, Modifier.fillMaxWidth()) { Text("Окно ПРТО и стоянка") }
        // No edit button while a request for this section is pending, or when there is no vehicle
        // to edit.
        if (!pending && fields.isNotEmpty()) {
            OutlinedButton(
                onClick = { draft.value = ChangeDraft(fields.filter { it.editable }.associate { it.key to it.shown.orEmpty() }) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Изменить данные") }
        }
    }
}

/** Сроки документов раздела: вид, номер и стадия, просроченные — цветом ошибки. */
@Composable
private fun Documents(me: MeResponse, kind: DataKind) {
    val today = moscowToday()
    val thresholds = DeadlineThresholds.of(me.documentDeadlines)
    // The equality keeps DRIVER_LICENSE deadlines for PERSONAL and every other document kind for
    // VEHICLE.
    val deadlines = allDeadlines(me).filter { (it.kind == DocumentKind.DRIVER_LICENSE) == (kind == DataKind.PERSONAL) }
    // The whole card is omitted when the section has no deadlines.
    if (deadlines.isEmpty()) return
    SectionCard {
        Text("Документы", fontWeight = FontWeight.SemiBold)
        deadlines.forEach { d ->
            val color = when (d.stage(today, thresholds)) {
                DeadlineStage.EXPIRED, DeadlineStage.LAST_DAY -> MaterialTheme.colorScheme.error
                DeadlineStage.DAY_1, DeadlineStage.URGENT, DeadlineStage.WARNING -> Color(0xFFFFA000)
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Column {
                // A null number leaves just the kind title, with no separator.
                Text(listOfNotNull(d.kind.title, d.number).joinToString(" · "), fontSize = 15.sp)
                Text(stageLabel(d, today, thresholds), color = color, fontSize = 13.sp)
            }
        }
    }
}

/** Снимки документов к черновику и отправка заявки на проверку. */
@Composable
internal fun PhotosScreen(me: MeResponse, kind: DataKind, draft: MutableState<ChangeDraft?>, onSave: SaveChanges, onBack: () -> Unit) {
    val edit = draft.value
    // The draft can be null here: it is cleared after a send, and ProfileTab keeps it only in
    // remember while the sub-screen survives recreation. In that case the screen returns through
    // an effect instead of rendering.
    if (edit == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val context = LocalContext.current
    // Saveable, so the target slot is still known when the camera result arrives after the
    // activity was recreated.
    var slot by rememberSaveable { mutableStateOf<String?>(null) }
    // put returns the URI it replaced; that older file is deleted when a slot is retaken.
    val capture = rememberPhotoCapture { uri -> slot?.let { edit.photos.put(it, uri)?.let(context::deletePhotoFile) } }
    ScrollColumn {
        SubHeader("Снимки документов", onBack, "Сфотографируйте документы, подтверждающие новые данные.")
        // Rows of two tiles; the third personal or vehicle slot ends up alone in its row.
        kind.slots.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { s ->
                    PhotoTile(s.title, s.subtitle, edit.photos[s.kind], {
                        // The slot is set before capture() so that the result callback knows where
                        // to store the photo.
                        slot = s.kind
                        capture()
                    }, { edit.photos.remove(s.kind)?.let(context::deletePhotoFile) }, Modifier.weight(1f))
                }
                // Pads a single tile with an equal-weight spacer so it keeps half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        PrimaryButton("Отправить на проверку", {
            // Changes are recomputed from the current MeResponse; if any value is invalid, the
            // click silently does nothing.
            val fields = edit.changes(me.fields(kind)) ?: return@PrimaryButton
            // Only slots that have a photo are sent, in slot order.
            val photos = kind.slots.mapNotNull { s -> edit.photos[s.kind]?.let { ChangePhotoInput(s.kind, it) } }
            edit.sending = true
            // On success, the sent files are deleted and the draft is cleared, so going back lands
            // on the read-only data screen. On failure, only sending is reset, which keeps the
            // draft and photos for a retry.
            onSave(fields, photos, {
                photos.forEach { context.deletePhotoFile(it.uri) }
                draft.value = null
                onBack()
            }, { edit.sending = false })
        }, enabled = edit.photos.isNotEmpty(), loading = edit.sending)
    }
}

/** Госномер в рамке: основная часть и код региона. */
@Composable
private fun PlateBadge(parts: PlateParts) {
    Surface(shape = RoundedCornerShape(8.dp), color = Color.White, border = BorderStroke(2.dp, Color.Black)) {
        // IntrinsicSize.Min gives the row the height of its tallest text, so the divider's
        // fillMaxHeight matches it instead of expanding.
        Row(Modifier.height(IntrinsicSize.Min).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(parts.main, color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Without a region code, only the main part is drawn, with no divider.
            parts.region?.let {
                Spacer(Modifier.width(8.dp))
                VerticalDivider(Modifier.fillMaxHeight(), thickness = 2.dp, color = Color.Black)
                Column(Modifier.padding(start = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(it, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("RUS", color = Color.Black, fontSize = 9.sp)
                }
            }
        }
    }
}

/**
 * One label and value pair in a card.
 */
@Composable
private fun InfoRow(label: String, value: String?) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Null or blank values both show a dash.
        Text(value?.takeIf { it.isNotBlank() } ?: "—", fontSize = 15.sp)
    }
}

/**
 * Rounded full-width card that spaces its children 10.dp apart.
 */
@Composable
internal fun SectionCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}
