package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult

@Composable
fun MedExamScreen(
    // `onAbort` — подтверждение диалога об истечении лимита времени,
    // `onRestart` — повторное прохождение медосмотра с чистого экрана.
    onSubmit: suspend (MedExamResult, onProgress: (Float) -> Unit) -> Result<Unit>,
    onClose: () -> Unit,
    onDone: () -> Unit,
    onAbort: () -> Unit,
    onRestart: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Экран не гаснет всё время прохождения медосмотра.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // One PreviewView is kept for the whole screen. Its surface provider is wired once, in the
    // camera setup effect.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // Уровень громкости с микрофона.
    val audioLevelMeter = remember { AudioLevelMeter() }
    // State is read through a lambda on the alcotester step, so level changes do not recompose the
    // whole screen.
    val audioLevel = audioLevelMeter.level.collectAsState()

    // Keyed by name. Files stay on disk until the time-limit cleanup or the caller removes them.
    val capturedPhotos = remember { ConcurrentHashMap<String, File>() }
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val activeRecording = remember { mutableStateOf<Recording?>(null) }
    // Камера не поднялась — даём повторить медосмотр.
    val cameraFailed = remember { mutableStateOf(false) }
    val videoFile = remember { mutableStateOf<File?>(null) }
    val videoReady = remember { mutableStateOf(false) }
    val recordingBroken = remember { mutableStateOf(false) }
    // Сырой микрофонный поток сессии — отдельный PCM-файл.
    val pcmFile = remember { mutableStateOf<File?>(null) }
    val stageState = remember { mutableStateOf(MedStage.CONNECTING) }
    var stage by stageState
    val surveyConfirmed = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val elapsedStartMs = remember { mutableStateOf<Long?>(null) }
    val elapsedLabel = remember { mutableStateOf("00:00") }
    val submitProgress = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        try {
            // getInstance returns a future. It is awaited on IO so the first frame is not held up.
            val provider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).await() }
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .setTargetVideoEncodingBitRate(4_000_000)
                .build()
            val video = VideoCapture.withOutput(recorder)
            val image = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            // Единый пайплайн: видео + снимки с того же стрима. Если устройство
            // эту связку не тянет — привязываем без ImageCapture.
            provider.unbindAll()
            val single = CameraSelector.DEFAULT_FRONT_CAMERA
            runCatching {
                provider.bindToLifecycle(lifecycleOwner, single, preview, video, image)
            }.onSuccess {
                imageCapture.value = image
            }.onFailure {
                // If this fallback bind also throws, the outer catch marks the camera as failed.
                provider.bindToLifecycle(lifecycleOwner, single, preview, video)
                imageCapture.value = null
                AppLog.warn("DATA", "ДМО: ImageCapture недоступен, кадры с превью")
            }
            // Set only after a bind succeeds, so the dispose and time-limit cleanup unbind only a
            // provider that was actually bound.
            cameraProvider.value = provider
            videoCapture.value = video
        } catch (e: Exception) {
            cameraFailed.value = true
        }
    }

    // При уходе с экрана останавливаем запись, камеру и микрофон.
    DisposableEffect(Unit) {
        onDispose {
            // Stopping is wrapped because it may throw, and the camera and microphone must still
            // be released after it.
            runCatching { activeRecording.value?.stop() }
            cameraProvider.value?.unbindAll()
            audioLevelMeter.stop()
        }
    }

    // CONNECTING → READY через случайные 4..15 с.
    LaunchedEffect(stage) {
        if (stage == MedStage.CONNECTING) {
            // The upper bound of nextLong is exclusive, so the wait is 4 000–15 000 ms inclusive.
            // If the stage leaves CONNECTING first, the effect is cancelled and READY is never
            // forced.
            delay(Random.nextLong(4_000L, 15_001L))
            stage = MedStage.READY
        }
    }

    // Keyed on stage, so every stage change starts with the button locked. The value stays false
    // until the effect below unlocks it.
    val continueUnlocked = remember(stage) { mutableStateOf(false) }
    val lockProgress = remember { Animatable(1f) }
    // Блокировка кнопки на шагах тестов и опроса: 5 с, остальные шаги — сразу.
    LaunchedEffect(stage) {
        val needsWait = stage == MedStage.ALCOTESTER || stage == MedStage.TONOMETER
            || stage == MedStage.THERMOMETER || stage == MedStage.COMPLAINTS
        if (!needsWait) {
            lockProgress.snapTo(1f)
            continueUnlocked.value = true
            return@LaunchedEffect
        }
        lockProgress.snapTo(0f)
        // The bar animates in a child coroutine. The delay below, not the animation, decides when
        // the button unlocks. A stage change cancels both.
        launch {
            lockProgress.animateTo(1f, tween(5_000, easing = LinearEasing))
        }
        delay(5_000L)
        // Snapping to 1 makes the bar read full at unlock, even if the animation has not quite
        // reached it.
        lockProgress.snapTo(1f)
        continueUnlocked.value = true
    }

    val maxLimitExceeded = remember { mutableStateOf(false) }
    // Таймер с момента старта записи; по истечении 5 минут — превышение лимита.
    LaunchedEffect(elapsedStartMs.value, stage) {
        val startedAt = elapsedStartMs.value ?: return@LaunchedEffect
        // Submitting sets FINISHING, which stops the clock. Time spent uploading never counts
        // against the limit.
        if (stage == MedStage.FINISHING) return@LaunchedEffect
        while (true) {
            val elapsed = System.currentTimeMillis() - startedAt
            // Example: 125 400 ms elapsed gives 125 s, shown as "02:05".
            val seconds = (elapsed / 1000L).toInt()
            elapsedLabel.value = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // 300 000 ms is 5 minutes. The flag is set once, and this loop then ends for good.
            if (elapsed >= 300_000L) {
                maxLimitExceeded.value = true
                return@LaunchedEffect
            }
            delay(500L)
        }
    }

    // Лимит 5 минут исчерпан: останавливаем запись и камеру, сбрасываем попытку.
    LaunchedEffect(maxLimitExceeded.value) {
        // Runs only when the flag turns true. The flag is never reset here, so this cleanup runs
        // at most once per screen.
        if (!maxLimitExceeded.value) return@LaunchedEffect
        runCatching { activeRecording.value?.stop() }
        activeRecording.value = null
        cameraProvider.value?.unbindAll()
        // File deletion runs off the main thread. The in-memory references are cleared afterwards,
        // so nothing later points at a deleted file.
        withContext(Dispatchers.IO) {
            audioLevelMeter.stop()
            capturedPhotos.values.forEach { it.delete() }
            videoFile.value?.delete()
            pcmFile.value?.delete()
        }
        capturedPhotos.clear()
        videoFile.value = null
        pcmFile.value = null
        AppLog.data("ДМО: превышен лимит 5 минут — попытка сброшена, отправки не будет")
    }

    val starting = remember { mutableStateOf(false) }
    // Старт записи через 3 с после нажатия кнопки начала.
    LaunchedEffect(starting.value) {
        // The start button is disabled while this flag is true, so the recording cannot start
        // twice. The flag is cleared only after startRecording returns.
        if (!starting.value) return@LaunchedEffect
        delay(3_000L)
        startRecording(
            previewView = previewView,
            context = context,
            audioMeter = audioLevelMeter,
            activeRecording = activeRecording,
            videoCapture = videoCapture,
            videoFile = videoFile,
            pcmFile = pcmFile,
            videoReady = videoReady,
            recordingBroken = recordingBroken,
            recordingStartMs = elapsedStartMs,
            stage = stageState
        )
        starting.value = false
    }

    // Индекс шага рейки; после подтверждения опроса — следующий.
    val phaseIndex = when (stage) {
        MedStage.ALCOTESTER -> 0
        MedStage.TONOMETER -> 1
        MedStage.THERMOMETER -> 2
        MedStage.COMPLAINTS -> 3
        else -> null
    }
    // Example: COMPLAINTS (3) with the survey confirmed gives 4, which moves the rail past the
    // last test. Stages outside the tests count as 0.
    val currentStep = (phaseIndex ?: 0) + (if (surveyConfirmed.value) 1 else 0)

    AnimatedContent(
        targetState = stage == MedStage.FINISHING,
        transitionSpec = { fadeIn(tween(600)) togetherWith fadeOut(tween(400)) },
        label = "medFinishing"
    ) { finishing ->
        val ready = continueUnlocked.value
        // Отправка результатов: запись останавливается, экран переходит в FINISHING.
        val submit: () -> Unit = {
            scope.launch {
                // While this is true, the complaints step button stays disabled, which blocks a
                // second submit.
                submitting.value = true
                submitError.value = null
                runCatching { activeRecording.value?.stop() }
                activeRecording.value = null
                stage = MedStage.FINISHING
                val result = onSubmit(
                    MedExamResult(
                        photos = capturedPhotos.toMap(),
                        videoFile = videoFile.value,
                        alcoPcmFile = pcmFile.value
                    )
                ) { p -> scope.launch { submitProgress.snapTo(p) } }
                submitting.value = false
                // On failure the screen stays in FINISHING. The error text and a restart button
                // appear under the progress bar.
                result.onSuccess { onDone() }.onFailure { submitError.value = it.message }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.Ink)
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            if (finishing) {
                FinishScreen(
                    label = "Обработка данных",
                    sublabel = "Это может занять несколько секунд"
                ) {
                    Text(
                        "После обработки данных вы получите\nдоступ к заказу проведения процедуры ",
                        style = AppType.Body,
                        color = AppColors.Inverse60,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { submitProgress.value },
                        modifier = Modifier.fillMaxWidth()
                    )
                    submitError.value?.let { error ->
                        Spacer(Modifier.height(8.dp))
                        Text(error, style = AppType.Body, color = AppColors.Red, textAlign = TextAlign.Center)
                        TextButton(onClick = onRestart, modifier = Modifier.fillMaxWidth()) {
                            Text("Пройти заново", style = AppType.BodyM, color = AppColors.Red)
                        }
                    }
                }
            } else {
                // ── Шапка ──
                Row(
                    Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Медосмотр водителя", style = AppType.H2, color = AppColors.Inverse, modifier = Modifier.padding(start = 12.dp))
                    Text(elapsedLabel.value, style = AppType.Body, color = AppColors.Inverse60)
                    IconButton(onClick = onClose) { Close(14.dp, AppColors.Inverse) }
                }

                MedRail(currentStep = currentStep)
                Spacer(Modifier.height(MediScan.Spacing.sm))

                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Превью камеры всегда на экране, поток и запись при смене шага не прерываются.
                    Box(Modifier.fillMaxSize().background(Color.Black)) {
                        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                    }

                    Column(
                        Modifier.fillMaxWidth().align(Alignment.BottomCenter),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        when (stage) {
                            // A camera failure shows up only once the stage reaches READY. During
                            // CONNECTING no button is shown at all.
                            MedStage.READY -> if (cameraFailed.value) {
                                Button(
                                    onClick = onRestart,
                                    modifier = Modifier.fillMaxWidth().height(MediScan.withGap(MediScan.MedCtaHeight)),
                                    shape = RoundedCornerShape(0.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.Red, disabledContainerColor = AppColors.Desert, contentColor = AppColors.Inverse),
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text("Пройти заново", style = AppType.BodyM) }
                            } else {
                                // While the 3 s start delay runs, the button is disabled and shows
                                // a loading label.
                                Button(
                                    enabled = !starting.value,
                                    onClick = { starting.value = true },
                                    modifier = Modifier.fillMaxWidth().height(MediScan.withGap(MediScan.MedCtaHeight)),
                                    shape = RoundedCornerShape(0.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.Red, disabledContainerColor = AppColors.Desert, contentColor = AppColors.Inverse),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text(
                                        if (starting.value) "Загружаем данные..." else "Начать медосмотр",
                                        style = AppType.BodyM
                                    )
                                }
                            }
                            MedStage.ALCOTESTER -> MedExamScreenAlcotesterStage(
                                lockProgress = lockProgress.value,
                                levelProvider = { audioLevel.value },
                                enabled = ready,
                                onNext = { stage = MedStage.TONOMETER }
                            )
                            MedStage.TONOMETER -> MedExamScreenTonometerStage(
                                lockProgress = lockProgress.value,
                                enabled = ready,
                                onNext = { stage = MedStage.THERMOMETER }
                            )
                            MedStage.THERMOMETER -> MedExamScreenThermometerStage(
                                lockProgress = lockProgress.value,
                                enabled = ready,
                                onNext = { stage = MedStage.COMPLAINTS }
                            )
                            MedStage.COMPLAINTS -> MedExamScreenComplaintsStage(
                                lockProgress = lockProgress.value,
                                enabled = ready && !submitting.value,
                                onNext = {
                                    surveyConfirmed.value = true
                                    submit()
                                }
                            )
                            else -> Spacer(Modifier.padding(8.dp))
                        }
                    }
                }
            }
        }
    }

    // Лимит 5 минут исчерпан — попытка сбрасывается.
    if (maxLimitExceeded.value) {
        // onDismiss does nothing. The dialog can be left only through the confirm action, which
        // calls onAbort.
        AppDialog(
            title = "Время вышло",
            text = "Превышено время прохождения медосмотра. " +
                "Необходимо уложиться в 5 минут. Текущая попытка будет сброшена " +
                "и вам нужно будет пройти медосмотр заново.",
            confirmText = "Понятно",
            onConfirm = onAbort,
            onDismiss = {},
            singleButton = true
        )
    }
}
