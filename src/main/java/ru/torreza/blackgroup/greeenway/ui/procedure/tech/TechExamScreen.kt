/*
 * Runs a vehicle photo inspection as a flow of stages: an intro, capture of the five fixed angles
 * in STEPS, a review of the shots, then mileage entry, after which the photo URIs and the mileage
 * go to the caller's onSubmit. TechExamScreen owns the shared state (a saveable map from step kind
 * to photo Uri, the current TechStage and the mileage text) and passes it to the private stage
 * composables through callbacks. Every start or restart of capture goes through startCapture,
 * which drops earlier photos before the stage changes. After submit, the stage UI is replaced by
 * an upload view that can retry.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.deletePhotoFile
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureError
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureScaffold
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureUploading
import ru.torreza.blackgroup.greeenway.ui.procedure.TechExamResult
import ru.torreza.blackgroup.greeenway.ui.procedure.rememberUploadStalled

/**
 * Kind key of the dashboard step, the only step kind declared as a public constant; the other
 * kinds appear only as literals inside STEPS.
 */
const val DASHBOARD_KIND = "dashboard"

/**
 * The order here is the capture order, the numbering on the intro screen and the order of the
 * review cards; each kind is the key under which that angle's Uri is stored in the photos map, so
 * kinds must stay unique.
 */
private val STEPS = listOf(
    TechPhoto("front", "Спереди", "Автомобиль спереди", "Капот, фары и номер в кадре", CarMaskView.FRONT),
    TechPhoto("left", "Слева", "Автомобиль слева", "Весь левый борт в кадре", CarMaskView.LEFT),
    TechPhoto("rear", "Сзади", "Автомобиль сзади", "Багажник, фонари и номер в кадре", CarMaskView.REAR),
    TechPhoto("right", "Справа", "Автомобиль справа", "Весь правый борт в кадре", CarMaskView.RIGHT),
    TechPhoto(DASHBOARD_KIND, "Приборная панель", "Приборная панель", "Одометр виден чётко", CarMaskView.DASHBOARD),
)

/** Снимки переживают пересоздание Activity: пары kind и Uri хранятся строками через нулевой символ. */
private val PhotosSaver = listSaver<SnapshotStateMap<String, Uri>, String>(
    save = { map -> map.entries.map { "${it.key}\u0000${it.value}" } },
    restore = { entries ->
        mutableStateMapOf<String, Uri>().apply {
            // Each record is split at its first NUL: the text before it becomes the kind and the
            // rest is parsed as the Uri, so a Uri string with further NULs would still be restored
            // whole.
            entries.forEach { record ->
                val index = record.indexOf('\u0000')
                // A record with no separator is skipped rather than failing the restore, so the
                // map may come back with fewer entries than were saved.
                if (index >= 0) put(record.substring(0, index), Uri.parse(record.substring(index + 1)))
            }
        }
    },
)

/** Причина, почему пробег нельзя отправить, либо null, если с ним всё в порядке. */
private fun mileageError(input: String, policy: MileagePolicyDto?): String? {
    // Blank input is not reported as an error; TechMileage separately keeps Send disabled while
    // the field is blank.
    if (input.isBlank()) return null
    // With the field's digit filter and nine-digit cap the input never exceeds 999 999 999, which
    // fits in Int, so this message shows only for input that bypassed that filter.
    val value = input.toIntOrNull() ?: return "Введите пробег числом"
    // Without a policy, any number is accepted.
    if (policy == null) return null
    // The upper bound is checked before the decrease rule. Example with maxMileage 500000 and
    // currentMileage 120000: "600000" fails here, "119999" fails below, "130000" passes.
    if (value > policy.maxMileage) return "Не больше ${formatKm(policy.maxMileage)} км"
    val current = policy.currentMileage
    // Going below the last known reading is rejected only when the policy forbids decreases and
    // actually has a current value; equal values pass.
    if (!policy.allowDecrease && current != null && value < current) {
        return "Не меньше последнего известного: ${formatKm(current)} км"
    }
    return null
}

/** Группирует разряды пробелами: 1234567 → «1 234 567». */
private fun formatKm(value: Int): String =
    value.toString().reversed().chunked(3).joinToString(" ").reversed()

/**
 * Фотоконтроль автомобиля: 4 кадра кузова и кадр приборной панели, затем ввод пробега.
 */
@Composable
fun TechExamScreen(
    mileagePolicy: MileagePolicyDto?,
    onSubmit: suspend (result: TechExamResult, onProgress: (Float) -> Unit) -> Result<Unit>,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    // Context is captured here so the stage callbacks can hand it to deletePhotoFile.
    val context = LocalContext.current
    // Photos, stage and mileage use rememberSaveable and survive recreation; uploading uses plain
    // remember, so after recreation the flow shows the mileage stage again instead of the upload
    // view.
    val photos = rememberSaveable(saver = PhotosSaver) { mutableStateMapOf<String, Uri>() }
    var stage by rememberSaveable { mutableStateOf(TechStage.INTRO) }
    var mileage by rememberSaveable { mutableStateOf("") }
    // Switching this to true replaces the whole stage UI with the upload branch below.
    var uploading by remember { mutableStateOf(false) }

    // Назад на этапе пробега возвращает к проверке снимков, а не выходит из заявки.
    BackHandler(enabled = stage == TechStage.MILEAGE && !uploading) { stage = TechStage.REVIEW }

    // The upload state is declared inside this branch, so it starts fresh each time the branch is
    // entered and is dropped when it is left.
    if (uploading) {
        var submitError by remember { mutableStateOf<String?>(null) }
        var uploadProgress by remember { mutableStateOf<Float?>(null) }
        // Incrementing attempt is the retry trigger; it also feeds rememberUploadStalled together
        // with the latest progress.
        var attempt by remember { mutableStateOf(0) }
        // The stalled flag is computed from the latest progress value and the attempt counter and
        // is passed to the upload view.
        val stalled = rememberUploadStalled(uploadProgress, attempt)

        // Повтор отправки перезапускает эффект через счётчик попыток.
        LaunchedEffect(attempt) {
            // Clearing the error first switches the UI back to the progress view for the new
            // attempt, and resetting the progress to null keeps the previous attempt's value from
            // showing.
            submitError = null
            uploadProgress = null
            // toMap passes onSubmit a copy of the map rather than the live state map. Mileage has
            // already passed validation before submit is enabled, so the fallback 0 applies only
            // if the text does not parse.
            onSubmit(TechExamResult(photos.toMap(), mileage.toIntOrNull() ?: 0)) { uploadProgress = it }
                .onSuccess { onDone() }
                .onFailure { submitError = it.message ?: "Не удалось отправить данные. Проверьте интернет." }
        }

        // A null error means the current attempt is still in progress or has just started.
        if (submitError == null) {
            ProcedureUploading(
                uploadProgress,
                "Отправляем фотоконтроль…",
                "Идёт загрузка фотографий. Можно свернуть приложение, отправка продолжится в фоне.",
                stalled = stalled,
            )
        } else {
            // The error view offers closing or a retry; the retry increments attempt, which
            // restarts the LaunchedEffect above.
            ProcedureError(submitError!!, onClose, { attempt++ })
        }
    } else {
        // Each stage swap cross-fades, 250 ms in and 200 ms out; the lambda branches on current
        // rather than stage, so the outgoing screen keeps its own content while it fades.
        AnimatedContent(
            targetState = stage,
            transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(200)) },
            label = "techStage",
        ) { current ->
            when (current) {
                // Starting from the intro clears any photos left from a previous pass before
                // capture begins.
                TechStage.INTRO -> TechIntro(
                    onStart = { startCapture(photos, context) { stage = TechStage.CAPTURE } },
                    onClose = onClose,
                )

                // The capture screen receives the whole step list and reports each shot as a kind
                // and Uri pair.
                TechStage.CAPTURE -> TechCaptureScreen(
                    steps = STEPS,
                    onCaptured = { kind, uri ->
                        // Переснятый кадр удаляет свой прежний файл.
                        val previous = photos[kind]
                        if (previous != null && previous != uri) deletePhotoFile(context, previous)
                        photos[kind] = uri
                    },
                    onReviewRequested = { stage = TechStage.REVIEW },
                    onClose = onClose,
                )

                // The review gets the live map, so its thumbnails and the enabled state of its
                // Next button follow captured photos.
                TechStage.REVIEW -> TechReview(
                    photos = photos,
                    onRetakeAll = {
                        startCapture(photos, context) { stage = TechStage.CAPTURE }
                    },
                    onNext = { stage = TechStage.MILEAGE },
                    onClose = onClose,
                )

                // Submitting only flips uploading; the actual send happens in the LaunchedEffect
                // of the upload branch.
                TechStage.MILEAGE -> TechMileage(
                    mileage = mileage,
                    onMileageChange = { mileage = it },
                    policy = mileagePolicy,
                    onSubmit = {
                        uploading = true
                    },
                    onClose = onClose,
                )
            }
        }
    }
}

/** Новый заход на фотоконтроль: прежние снимки и их файлы удаляются. */
private fun startCapture(photos: MutableMap<String, Uri>, context: Context, go: () -> Unit) {
    // The previous files are deleted while their URIs are still in the map; clearing first would
    // lose them.
    photos.values.forEach { deletePhotoFile(context, it) }
    // The map must be empty before capture starts, because the review requires every kind to be
    // present again.
    photos.clear()
    // The stage change runs last, after the old photos have been removed.
    go()
}

/**
 * Explains the procedure before capture: the car contour, the numbered list of angles from STEPS
 * and a dashboard warning, with a fixed start button below.
 */
@Composable
private fun TechIntro(onStart: () -> Unit, onClose: () -> Unit) {
    ProcedureScaffold("Фотоконтроль авто", onClose = onClose) {
        // The weighted, scrollable column takes the height left after the bottom block, so the
        // start button stays in view however long the text gets.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CarContour(
                view = CarMaskView.LEFT,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            )

            // The promised count of five shots matches the current size of STEPS.
            Text(
                text = "Обойдите автомобиль и сделайте 5 снимков подряд. Совместите машину с контуром на экране и нажмите кнопку съёмки.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                textAlign = TextAlign.Center,
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // Пять ракурсов по порядку съёмки.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Numbers start at 1 and follow the capture order of STEPS.
                    STEPS.forEachIndexed { index, step ->
                        Column {
                            Text(
                                text = "${index + 1}. ${step.title}",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(text = step.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                }
            }

            Text(
                text = buildAnnotatedString {
                    append("Приборная панель фотографируется ")
                    // Only the one word is highlighted in the error colour and bold; the rest of
                    // the sentence keeps the plain style.
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)) {
                        append("только")
                    }
                    append(" при запущенном ДВС")
                },
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(4.dp))
        }

        // The bottom block sits outside the scrolling column, so the hint and the start button are
        // always visible.
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Rounded.ScreenRotation,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "Держите телефон горизонтально",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            PrimaryButton(text = "Начать фотоконтроль", onClick = onStart)
        }
    }
}

/**
 * Shows one card per step with its photo, opens a full-screen viewer on tap, and moves on only
 * when every step has a photo.
 */
@Composable
private fun TechReview(
    photos: Map<String, Uri>,
    onRetakeAll: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    // Holds the step whose photo is open in the viewer; null means the viewer is closed.
    var openedPhoto by remember { mutableStateOf<TechPhoto?>(null) }
    // Retaking all photos is destructive, so the button only raises this flag and the dialog below
    // performs the action.
    var confirmRetake by remember { mutableStateOf(false) }

    ProcedureScaffold("Проверьте снимки", onClose = onClose) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Автомобиль должен быть целиком в кадре, а снимки чёткими. Нажмите на снимок, чтобы рассмотреть его.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )

            STEPS.forEach { step ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = step.label,
                            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // If a kind has no photo the model is null, and the card shows just the
                        // surface-variant background.
                        AsyncImage(
                            model = photos[step.kind],
                            contentDescription = step.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(16f / 9f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable { openedPhoto = step },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
        }

        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // Only kinds from STEPS are checked, so extra keys in the map neither block nor enable
            // the Next button.
            val allCaptured = STEPS.all { photos.containsKey(it.kind) }
            PrimaryButton(
                text = "Всё хорошо, далее",
                enabled = allCaptured,
                onClick = onNext,
            )
            TextButton(
                onClick = { confirmRetake = true },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.SettingsBackupRestore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.size(8.dp))
                Text("Пересъёмка всех фото")
            }
        }
    }

    // The viewer is looked up by the step's kind on each recomposition, so it reflects the current
    // map.
    openedPhoto?.let { step ->
        PhotoViewer(uri = photos[step.kind], title = step.label, onDismiss = { openedPhoto = null })
    }

    // The flag is reset before onRetakeAll runs, so the dialog is gone before the stage switches
    // back to capture.
    if (confirmRetake) {
        AppDialog(
            title = "Переснять все фото?",
            message = "Текущие снимки удалятся, фотоконтроль начнётся с первого ракурса.",
            confirmText = "Переснять",
            dismissText = "Отмена",
            onConfirm = {
                confirmRetake = false
                onRetakeAll()
            },
            onDismiss = { confirmRetake = false },
        )
    }
}

/** Просмотр снимка во весь экран; нажатие в любом месте закрывает его. */
@Composable
private fun PhotoViewer(uri: Uri?, title: String, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the dialog fill the screen instead of taking a
    // narrow dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The black background takes clicks across the whole screen, so a tap anywhere dismisses
        // the viewer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onDismiss),
        ) {
            // Fit scaling shows the whole photo without cropping, unlike the cropped thumbnails in
            // the review.
            AsyncImage(
                model = uri,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )

            // System bar padding keeps the close button and title clear of the status bar.
            Row(
                modifier = Modifier
                    .systemBarsPadding()
                    .padding(12.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The round close button has its own click handler, which also dismisses the
                // viewer.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = Color.White)
                }
                Spacer(Modifier.size(12.dp))
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Collects the odometer reading, checks it against the policy on every recomposition and enables
 * Send only for a non-empty, valid value.
 */
@Composable
private fun TechMileage(
    mileage: String,
    onMileageChange: (String) -> Unit,
    policy: MileagePolicyDto?,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
) {
    // The error is derived from the text and the policy instead of being stored, so it always
    // matches the current input.
    val error = mileageError(mileage, policy)

    ProcedureScaffold("Пробег автомобиля", onClose = onClose) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Укажите текущий пробег по одометру на приборной панели.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )

            // Non-digits are removed and the text is capped at nine characters before it reaches
            // state; pasting "12 345 km" stores "12345". Leading zeros stay in the text but parse
            // away, so "007" counts as 7.
            OutlinedTextField(
                value = mileage,
                onValueChange = { onMileageChange(it.filter(Char::isDigit).take(9)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пробег") },
                suffix = { Text("км") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp),
            )

            // The reference card appears only when the policy exists and has a last known reading.
            policy?.currentMileage?.let { LastMileageInfo(it) }
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The isNotBlank check is needed because mileageError returns null for blank input.
            PrimaryButton(
                text = "Отправить",
                enabled = mileage.isNotBlank() && error == null,
                onClick = onSubmit,
            )
        }
    }
}

/**
 * Shows the policy's last known mileage next to a speed icon, grouped into thousands by formatKm,
 * for example 120000 as "120 000 км".
 */
@Composable
private fun LastMileageInfo(km: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(Modifier.size(12.dp))
            Column {
                Text(
                    text = "Последний известный пробег",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Text(
                    text = "${formatKm(km)} км",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
