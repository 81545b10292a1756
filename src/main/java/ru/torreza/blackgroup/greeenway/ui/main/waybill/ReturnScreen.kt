/*
 * Shows the screen for returning a vehicle from the line, where the user enters the odometer
 * mileage and takes up to four photos, then sends the kilometres and the photo URIs through
 * onSubmit. Photos are held in a map from slot key to URI, and both the photos and the mileage are
 * saved across recreation and reset when the waybill id changes. A camera capture goes through
 * pendingKey and pendingUri: a tile sets them and launches the camera, and the result callback
 * either stores the new file in that slot or deletes it. Photo files are deleted when a slot is
 * replaced, when a photo is removed and when a capture fails.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto
import ru.torreza.blackgroup.greeenway.ui.components.PhotoTile
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.createPhotoUri
import ru.torreza.blackgroup.greeenway.ui.components.deletePhotoFile
import ru.torreza.blackgroup.greeenway.ui.components.photoHasContent

/**
 * Input is capped at 8 digits, which still allows values above this bound, so returnMileageError
 * checks it.
 */
private const val MAX_MILEAGE = 10_000_000
/**
 * Gives between one and four slot keys. For example, max = 2 gives ["p1", "p2"], and 0 or a
 * negative number gives ["p1"].
 */
private fun photoKeys(max: Int) = (1..4).take(max.coerceIn(1, 4)).map { "p$it" }

// Each entry is saved as "key<NUL>uri"
@Suppress("UNCHECKED_CAST")
private val ReturnPhotosSaver: Saver<SnapshotStateMap<String, Uri>, Any> = listSaver(
    save = { map -> map.entries.map { (key, uri) -> "$key\u0000$uri" } },
    restore = { saved ->
        mutableStateMapOf<String, Uri>().apply {
            saved.forEach { entry ->
                val separatorIndex = entry.indexOf('\u0000')
                // Entries without a separator are skipped. The key is the text before the first
                // NUL and the URI is everything after it.
                if (separatorIndex >= 0) put(entry.substring(0, separatorIndex), Uri.parse(entry.substring(separatorIndex + 1)))
            }
        }
    },
)

/**
 * onSubmit gets the kilometres, the photos in slot order and a callback that shows an error
 * message on this screen.
 */
@Composable
fun ReturnScreen(
    request: PendingReturnDto,
    submitting: Boolean,
    onSubmit: (Int, List<Uri>, (String) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val slots = photoKeys(request.maxPhotos)
    // Keyed on waybillId, so a different request starts with no photos and an empty mileage.
    val photos = rememberSaveable(request.waybillId, saver = ReturnPhotosSaver) { mutableStateMapOf<String, Uri>() }
    val mileage = rememberSaveable(request.waybillId) { mutableStateOf("") }
    // Not saveable, so an error shown here is lost when the screen is recreated.
    val submitError = remember { mutableStateOf<String?>(null) }
    // Saved because the camera activity can outlive this composition, and the result callback
    // reads these values when it returns.
    val pendingKey = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Blocks a second launch while the camera is open. It is cleared in the capture callback or when the launch fails.
    var takingPhoto by remember { mutableStateOf(false) }
    // The captured file is checked for content instead of trusting the camera's result flag
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { _ ->
        val key = pendingKey.value
        val uri = pendingUri.value
        if (key != null && uri != null && photoHasContent(context, uri)) {
            // Deletes the earlier file in this slot, unless the camera wrote to the same URI.
            photos[key]?.takeIf { it != uri }?.let(context::deletePhotoFile)
            photos[key] = uri
        } else if (uri != null) context.deletePhotoFile(uri)
        pendingKey.value = null
        pendingUri.value = null
        takingPhoto = false
    }
    // Returns null for blank input, so canSubmit also checks that the field is not blank.
    val mileageMessage = returnMileageError(mileage.value, request.startMileage)
    // Any filled slot is enough here; the first slot does not have to be filled.
    val canSubmit = mileage.value.isNotBlank() && mileageMessage == null && photos.isNotEmpty() && !submitting

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Text("Возврат с линии", Modifier.padding(horizontal = 20.dp, vertical = 16.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surface) {
                    // The number is shown as a whole number, for example 12.0 becomes "№12". When
                    // there is no number and no plate, the title falls back to "Путевой лист".
                    val seq = request.seqNumber?.let { "Путевой лист №${it.toInt()}" }
                    val title = listOfNotNull(seq, request.licensePlate).joinToString(", ").ifBlank { "Путевой лист" }
                    Text("$title закрыт. Укажите пробег по одометру и сфотографируйте приборную панель: пока данные не отправлены, новый путевой лист не выдадут.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, lineHeight = 20.sp)
                }
                OutlinedTextField(
                    mileage.value,
                    { value -> mileage.value = value.filter { it.isDigit() }.take(8) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Пробег, км") },
                    suffix = { Text("км") },
                    supportingText = if (mileageMessage != null) {
                        { Text(mileageMessage) }
                    } else if (request.startMileage != null) {
                        { Text("Пробег при выезде: ${formatKmSpaced(request.startMileage)} км") }
                    } else null,
                    isError = mileageMessage != null,
                    singleLine = true,
                )
                // Lays out two tiles per row. Each tile's number comes from its position in slots,
                // and only the first tile is labelled as the dashboard photo.
                slots.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { key ->
                            val index = slots.indexOf(key) + 1
                            PhotoTile("Фото $index", if (index == 1) "Приборная панель, одометр виден чётко" else "Необязательно", photos[key], {
                                // The flag is set before the file is created and the camera is
                                // launched, so a second tap in the meantime does nothing.
                                if (!takingPhoto) {
                                    takingPhoto = true
                                    val uri = context.createPhotoUri()
                                    pendingKey.value = key
                                    pendingUri.value = uri
                                    runCatching { capture.launch(uri) }.onFailure { takingPhoto = false; context.deletePhotoFile(uri) }
                                }
                            }, { photos.remove(key)?.let(context::deletePhotoFile) }, Modifier.weight(1f))
                        }
                        // With an odd number of slots, for example three, the spacer keeps the
                        // last tile at half width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                submitError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, lineHeight = 20.sp)
                    if (!submitting) Text("Отправить можно позже: новый путевой лист не выдадут, пока данные не отправлены.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                // The Close button appears only after a failed submit and disappears again while a
                // resubmit is running.
                if (submitError.value != null && !submitting) {
                    OutlinedButton(onClose, Modifier.fillMaxWidth().height(52.dp)) { Text("Закрыть") }
                    Spacer(Modifier.height(8.dp))
                }
                // Clears the earlier error first. mapNotNull keeps slot order and skips empty
                // slots, so if p1 and p3 are filled the list is [p1, p3].
                PrimaryButton("Отправить", { submitError.value = null; mileage.value.toIntOrNull()?.let { km -> onSubmit(km, slots.mapNotNull { photos[it] }, { submitError.value = it }) } }, enabled = canSubmit, loading = submitting)
            }
        }
    }
}

/**
 * Returns null when the input is blank or valid, and otherwise a message to show under the field.
 */
fun returnMileageError(input: String, startMileage: Double?): String? {
    if (input.isBlank()) return null
    val mileage = input.toIntOrNull() ?: return "Введите пробег числом"
    if (mileage > MAX_MILEAGE) return "Не больше ${formatKmSpaced(MAX_MILEAGE)} км"
    // The start mileage is truncated, so a start of 1234.9 accepts 1234.
    startMileage?.toLong()?.let { minimum -> if (mileage < minimum) return "Не меньше пробега при выезде: ${formatKmSpaced(minimum)} км" }
    return null
}

/**
 * Splits the digits into groups of three from the right. For example, 1234567 is reversed to
 * "7654321", chunked into "765 432 1" and reversed back to "1 234 567". Any fraction is dropped.
 */
fun formatKmSpaced(value: Number): String = value.toLong().toString().reversed().chunked(3).joinToString(" ").reversed()
