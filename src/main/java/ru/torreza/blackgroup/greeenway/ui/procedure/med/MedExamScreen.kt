/*
 * Runs a timed, recorded medical check on the front camera. A random connecting phase leads to a
 * start button, then the user photographs three instruments in turn and speaks any complaints
 * while a microphone level drives an equalizer, after which the result is uploaded. MedExamScreen
 * keeps every piece of state in remembered holders, sets up CameraX in a launched effect and
 * passes the holders down to MedExamAnimatedContent, which shows either the recording view or the
 * upload view. Plain helpers (startRecording, stopRecording, captureKeyFrame, advanceAfterCheck)
 * write those holders directly, so the stage order is driven by writes to one shared
 * MutableState<MedStage>. Effects keyed on the stage lock the action button, run the elapsed timer
 * and enforce the five-minute limit, which deletes everything captured.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureError
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureScaffold
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureUploading
import ru.torreza.blackgroup.greeenway.ui.procedure.SuccessCheckmark
import ru.torreza.blackgroup.greeenway.ui.procedure.rememberUploadStalled

/**
 * Time the action button stays disabled on each instrument stage and on the complaints stage. It
 * is also the length of the button's fill animation, so the fill reaches full width at the moment
 * the button unlocks.
 */
private const val ACTION_LOCK_MS = 5000L
/**
 * Wait between tapping start and the recording beginning. While it runs, the start flag is true,
 * which disables the button and makes the overlay show its focusing state.
 */
private const val EXAM_START_LEAD_MS = 3000L
/**
 * Elapsed-time ceiling. The timer effect checks it every 500 ms, so the time-out dialog can appear
 * up to about half a second after the limit is reached.
 */
private const val MAX_EXAM_DURATION_MS = 300000L
/**
 * Handed to FileOutputOptions as the video file size limit. Reaching it ends the recording with a
 * Finalize event that carries an error.
 */
private const val MAX_VIDEO_BYTES = 293601280L
private const val STAGE_STAGGER_MS = 70L
/**
 * Fade-out length of the outgoing stage body. enterRise waits at least this long, so new lines
 * rise only after the old body has faded.
 */
private const val STAGE_EXIT_MS = 120
/**
 * Pause after the success checkmark reports it has finished, before the next stage is set.
 */
private const val CHECK_HOLD_MS = 250L
/**
 * Number of progress segments, one per index 0..3 that phaseIndex assigns to the three instrument
 * stages and the complaints stage.
 */
private const val EXAM_STEPS = 4

/**
 * Only the three instrument stages have entries, and getValue is only called with those stages.
 * photoKind becomes the key in the captured-photo map and part of the cache file name
 * med_<kind>.jpg, so retaking the same kind overwrites both the entry and the file.
 */
private val captureStages = mapOf(
    MedStage.ALCOTESTER to CaptureStage(
        "Алкотестер 🧪",
        "Выполните проверку на алкотестере и покажите прибор в камеру так, чтобы было видно показания!\nСделайте снимок показаний, чтобы продолжить.",
        "alcotester",
    ),
    MedStage.TONOMETER to CaptureStage(
        "Тонометр ⏲️",
        "Воспользуйтесь тонометром и покажите прибор в камеру так, чтобы было видно все показания!",
        "tonometer",
    ),
    MedStage.THERMOMETER to CaptureStage(
        "Температура ♨️",
        "Сделайте замер температуры и покажите прибор в камеру так, чтобы было видно показания!",
        "thermometer",
    ),
)

/**
 * Duration of each enterRise rise, which follows the stagger delay.
 */
private const val STAGE_ENTER_MS = 320

/** Шаги медосмотра по порядку. */
internal enum class MedStage { CONNECTING, READY, ALCOTESTER, TONOMETER, THERMOMETER, COMPLAINTS, FINISHING }

/** Шаг с прибором: заголовок, подсказка и вид снимка (имя файла и поля при отправке). */
private data class CaptureStage(val title: String, val hint: String, val photoKind: String)

/** Кнопка действия шага: подпись и что она делает. */
private class StageAction(val label: String, val onClick: () -> Unit)

/**
 * Renders a StageAction as a StageActionButton. lockProgress stays a lambda so the button reads
 * the Animatable inside its draw block instead of during composition.
 */
@Composable
private fun StageAction.animatedActionContent(enabled: Boolean, lockProgress: () -> Float) {
    StageActionButton(label, enabled, lockProgress, onClick)
}

/** Полосы эквалайзера: высота следует за уровнем микрофона [amplitude] (0..1), выше к середине. */
@Composable
private fun VoiceEqualizer(amplitude: Float, modifier: Modifier = Modifier) {
    // Smooths meter readings over 120 ms, so sudden jumps in level glide instead of snapping.
    val level by animateFloatAsState(amplitude, tween(120), label = "voiceLevel")
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        // Each of the 21 bars gets a slot of width/21. The bar is half the slot wide and starts a
        // quarter slot in, which leaves equal gaps on both sides.
        val bars = 21
        val step = size.width / bars
        for (i in 0 until bars) {
            // Bell-shaped weight. The centre bar i=10 gets sin(π·10.5/21) = sin(π/2) = 1, while
            // the edge bar i=0 gets sin(π/42) ≈ 0.075, so the edges barely move.
            val envelope = sin(PI * (i + 0.5) / bars).toFloat()
            // Height ranges from 8% of the canvas in silence to 100%. For example, level 0.5 on
            // the centre bar gives 0.08 + 0.46 = 0.54 of the height, and y = (height − h)/2 keeps
            // every bar vertically centred.
            val h = size.height * (0.08f + 0.92f * level * envelope)
            drawRoundRect(
                color, Offset(i * step + step / 4, (size.height - h) / 2), Size(step / 2, h), CornerRadius(step / 4),
            )
        }
    }
}

/**
 * Owns all exam state in remembered holders, so the state survives the switch between the
 * recording view and the upload view. onSubmit receives the result plus a progress callback, and
 * onDone is forwarded to the upload view as onSent.
 */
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
        // Sets keepScreenOn on the Compose host view; onDispose clears it when the screen leaves
        // composition.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Created once and reused. The camera Preview is bound to its surface provider, CameraFrame
    // displays this same instance, and the recording and capture helpers read its display rotation
    // and bitmap. FILL_CENTER crops the stream to fill the square frame.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // Уровень громкости с микрофона.
    val audioLevelMeter = remember { AudioLevelMeter() }
    // State is read on the complaints step, so level changes do not recompose the
    // whole screen.
    val audioLevel = audioLevelMeter.level.collectAsState()

    // Photo files keyed by photoKind. Entries are written from the ImageCapture callback and from
    // the fallback coroutine, deleted and cleared on time-out, and passed to the upload as
    // keyFrames.
    val capturedPhotos = remember { ConcurrentHashMap<String, File>() }
    // Non-null only after a bind succeeds. startRecording does nothing while it is null, and
    // stopRecording sets it back to null so no new recording can start afterwards.
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Null when the device rejected binding with ImageCapture. captureKeyFrame then saves the
    // preview bitmap instead.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    // Kept so that disposal, time-out and stopRecording can all unbind every use case.
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Non-null while a recording is active. startRecording only starts when it is null, so a
    // second start cannot open a second recording. CameraFrame shows the time label while it is
    // set.
    val activeRecording = remember { mutableStateOf<Recording?>(null) }
    // Камера не поднялась — даём повторить медосмотр.
    val cameraFailed = remember { mutableStateOf(false) }
    // Cache file of the current recording. startRecording sets it; it is deleted on time-out or
    // when a broken upload is discarded.
    val videoFile = remember { mutableStateOf<File?>(null) }
    // Set true by the recording's Finalize event and reset to false at every start.
    val videoReady = remember { mutableStateOf(false) }
    // Set by the Finalize event when the recording reported an error or the file is missing or
    // empty.
    val recordingUnusable = remember { mutableStateOf(false) }
    // Сырой микрофонный поток сессии — отдельный PCM-файл.
    val pcmFile = remember { mutableStateOf<File?>(null) }
    // Single source of the current stage. The helpers receive this holder and write to it
    // directly.
    val stageState = remember { mutableStateOf(MedStage.CONNECTING) }
    var stage by stageState
    val surveyConfirmed = remember { mutableStateOf(false) }
    // Null until recording starts. The timer effect is keyed on it, so setting it starts the
    // clock.
    val elapsedStartMs = remember { mutableStateOf<Long?>(null) }
    val elapsedLabel = remember { mutableStateOf("00:00") }
    // Снимок прибора: идёт съёмка, застывший кадр, вспышка, галочка после сохранения.
    val capturing = remember { mutableStateOf(false) }
    // Preview snapshot drawn over the live preview from the capture tap until the stage advances
    // or the save fails, so the user sees the frame that was taken.
    val frozenBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Alpha of the white flash. captureKeyFrame snaps it to 0.9 and animates it back to 0 over 500
    // ms.
    val flash = remember { Animatable(0f) }
    // Set after a photo is saved. UnderFrameContent then replaces the stage body with the
    // checkmark, whose finish callback advances the stage.
    val stageCheckVisible = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Any exception inside, including a failed
    // fallback bind, sets cameraFailed, which hides the preview and turns the start button into a
    // restart.
    LaunchedEffect(Unit) {
        try {
            // getInstance returns a ListenableFuture; await suspends until the provider is ready,
            // and the wait happens on the IO dispatcher.
            val provider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).await() }
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            // Prefers HD. If HD is unsupported, the fallback takes a lower quality or else one
            // above SD. At the 4 Mbit/s target, five minutes comes to about 150 MB of video.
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
            val frontCamera = CameraSelector.DEFAULT_FRONT_CAMERA
            // bindToLifecycle throws when the camera cannot serve this combination of use cases.
            // runCatching catches that and rebinds with only preview and video. If the second bind
            // also throws, the outer catch marks the camera as failed.
            runCatching {
                provider.bindToLifecycle(lifecycleOwner, frontCamera, preview, video, image)
            }.onSuccess {
                imageCapture.value = image
            }.onFailure {
                provider.bindToLifecycle(lifecycleOwner, frontCamera, preview, video)
                imageCapture.value = null
                AppLog.warn("DATA", "ДМО: ImageCapture недоступен, кадры с превью")
            }
            // Assigned only after a successful bind. Until then videoCapture is null and tapping
            // start does nothing but wait.
            cameraProvider.value = provider
            videoCapture.value = video
        } catch (e: Exception) {
            cameraFailed.value = true
        }
    }

    // При уходе с экрана останавливаем запись, камеру и микрофон.
    DisposableEffect(Unit) {
        // Stops the recording inside runCatching, so a stop failure cannot prevent the unbind and
        // the meter stop.
        onDispose {
            runCatching { activeRecording.value?.stop() }
            cameraProvider.value?.unbindAll()
            audioLevelMeter.stop()
        }
    }

    // CONNECTING → READY через случайные 4..15 с.
    LaunchedEffect(stage) {
        if (stage == MedStage.CONNECTING) {
            // nextLong's upper bound is exclusive, so the wait is 4000..15000 ms inclusive. The
            // effect restarts when the stage changes to READY and does nothing then.
            delay(Random.nextLong(4_000L, 15_001L))
            stage = MedStage.READY
        }
    }

    // Keyed on the stage, so every stage change creates a fresh holder set to false. The button is
    // therefore disabled on the new stage's first frame, before the lock effect below has run.
    val continueUnlocked = remember(stage) { mutableStateOf(false) }
    // One Animatable shared by all stages. Each run of the lock effect snaps it to 0 or 1 before
    // anything else.
    val lockProgress = remember { Animatable(1f) }
    // Блокировка кнопки на шагах тестов и опроса: 5 с, остальные шаги — сразу.
    LaunchedEffect(stage) {
        val needsWait = stage == MedStage.ALCOTESTER || stage == MedStage.TONOMETER
            || stage == MedStage.THERMOMETER || stage == MedStage.COMPLAINTS
        if (!needsWait) {
            // Stages without a wait show an empty fill (progress 1) and unlock at once.
            lockProgress.snapTo(1f)
            continueUnlocked.value = true
            return@LaunchedEffect
        }
        // Resets the fill to 0, animates it to 1 over 5000 ms in a child coroutine and waits the
        // same time in parent. If the stage changes mid-wait, both are cancelled and the next run
        // snaps the value.
        lockProgress.snapTo(0f)
        launch {
            lockProgress.animateTo(1f, tween(ACTION_LOCK_MS.toInt(), easing = LinearEasing))
        }
        delay(ACTION_LOCK_MS)
        // Snaps to 1 in case the animation has not quite reached its end when the delay returns.
        lockProgress.snapTo(1f)
        continueUnlocked.value = true
    }

    val maxLimitExceeded = remember { mutableStateOf(false) }
    // Таймер с момента старта записи; по истечении 5 минут — превышение лимита.
    LaunchedEffect(elapsedStartMs.value, stage) {
        val startedAt = elapsedStartMs.value ?: return@LaunchedEffect
        if (stage == MedStage.FINISHING) return@LaunchedEffect
        while (true) {
            val elapsed = System.currentTimeMillis() - startedAt
            // Example: elapsed 125400 ms gives 125 s, which formats as "02:05".
            val seconds = (elapsed / 1000L).toInt()
            elapsedLabel.value = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // Sets the flag once and ends the loop, so the limit fires a single time.
            if (elapsed >= MAX_EXAM_DURATION_MS) {
                maxLimitExceeded.value = true
                return@LaunchedEffect
            }
            delay(500L)
        }
    }

    // Лимит 5 минут исчерпан: останавливаем запись и камеру, сбрасываем попытку.
    LaunchedEffect(maxLimitExceeded.value) {
        // Acts only when the flag becomes true. The stage is not changed, so the recording view
        // stays behind the dialog.
        if (!maxLimitExceeded.value) return@LaunchedEffect
        runCatching { activeRecording.value?.stop() }
        activeRecording.value = null
        cameraProvider.value?.unbindAll()
        // Stops the meter and deletes the photo, video and PCM files on the IO dispatcher.
        withContext(Dispatchers.IO) {
            audioLevelMeter.stop()
            capturedPhotos.values.forEach { it.delete() }
            videoFile.value?.delete()
            pcmFile.value?.delete()
        }
        // Cleared after the files are deleted, so no entry or holder points at a removed file.
        capturedPhotos.clear()
        videoFile.value = null
        pcmFile.value = null
        AppLog.data("ДМО: превышен лимит 5 минут — попытка сброшена, отправки не будет")
    }

    // Set by the start button and reset after startRecording. While it is true the button is
    // disabled and the overlay shows focusing.
    val starting = remember { mutableStateOf(false) }
    // Старт записи через 3 с после нажатия кнопки начала.
    LaunchedEffect(starting.value) {
        if (!starting.value) return@LaunchedEffect
        // If the screen leaves composition during this wait, the effect is cancelled and no
        // recording starts.
        delay(EXAM_START_LEAD_MS)
        // startRecording itself moves the stage to ALCOTESTER, and only when videoCapture is bound
        // and no recording exists. Otherwise nothing changes.
        startRecording(
            previewView,
            context,
            audioLevelMeter,
            activeRecording,
            videoCapture,
            videoFile,
            pcmFile,
            videoReady,
            recordingUnusable,
            elapsedStartMs,
            stageState
        )
        // Restarts the effect, which then returns at once. If startRecording did nothing, the
        // READY button is enabled again for another try.
        starting.value = false
    }

    // Индекс шага рейки; после подтверждения опроса — следующий.
    val phaseIndex = when (stage) {
        // Maps the four exam stages to progress indices 0..3; null for all other stages hides the
        // progress bar.
        MedStage.ALCOTESTER -> 0
        MedStage.TONOMETER -> 1
        MedStage.THERMOMETER -> 2
        MedStage.COMPLAINTS -> 3
        else -> null
    }
    // Steps done equal the active index, plus one after the survey is confirmed. Example:
    // TONOMETER gives 1, so segment 0 is white and segment 1 is half-transparent.
    val currentStep = (phaseIndex ?: 0) + (if (surveyConfirmed.value) 1 else 0)

    // false shows the recording view and true shows the upload view. During the 600/400 ms
    // crossfade both are composed, and the upload view's launched effect starts as soon as it
    // enters.
    AnimatedContent(
        targetState = stage == MedStage.FINISHING,
        transitionSpec = { fadeIn(tween(600)) togetherWith fadeOut(tween(400)) },
        label = "medFinishing"
    ) { finishing ->
        MedExamAnimatedContent(
            onSubmit, capturedPhotos, onDone, onClose, onRestart, videoReady, videoFile, recordingUnusable, pcmFile,
            previewView, flash, phaseIndex, currentStep, lockProgress, scope, context, audioLevelMeter, frozenBitmap,
            activeRecording, elapsedLabel, cameraFailed, stageState, starting, stageCheckVisible, continueUnlocked,
            capturing, audioLevel, imageCapture, cameraProvider, videoCapture, this, finishing
        )
    }

    // Лимит 5 минут исчерпан — попытка сбрасывается.
    if (maxLimitExceeded.value) {
        // onDismiss is empty, so a back press or outside tap cannot close the dialog; only the
        // confirm button calls onAbort.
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

/**
 * Shows either the upload view or the recording view, depending on uploading. The arguments are
 * MedExamScreen's holders under other names: keyFrames is the photo map, audioFile the PCM file,
 * and medStage the stage holder.
 */
@Composable
internal fun MedExamAnimatedContent(
    onSubmit: suspend (MedExamResult, (Float) -> Unit) -> Result<Unit>,
    keyFrames: ConcurrentHashMap<String, File>,
    onSent: () -> Unit,
    onBack: () -> Unit,
    onRestart: () -> Unit,
    videoReady: MutableState<Boolean>,
    videoFile: MutableState<File?>,
    recordingUnusable: MutableState<Boolean>,
    audioFile: MutableState<File?>,
    previewView: PreviewView,
    flash: Animatable<Float, AnimationVector1D>,
    activePhase: Int?,
    stepsCompleted: Int,
    actionLockProgress: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    appContext: Context,
    levelMeter: AudioLevelMeter,
    medFrameBitmap: MutableState<Bitmap?>,
    recording: MutableState<Recording?>,
    recordingTimeLabel: MutableState<String>,
    cameraUnavailable: MutableState<Boolean>,
    medStage: MutableState<MedStage>,
    startRequested: MutableState<Boolean>,
    stageCheckVisible: MutableState<Boolean>,
    actionUnlocked: MutableState<Boolean>,
    capturing: MutableState<Boolean>,
    audioLevel: State<Float>,
    imageCapture: MutableState<ImageCapture?>,
    cameraProvider: MutableState<ProcessCameraProvider?>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    animatedContentScope: AnimatedContentScope,
    uploading: Boolean
) {
    if (uploading) {
        // Remembered inside the upload branch, so every entry into the upload view starts with no
        // error and no progress.
        val submitError = remember { mutableStateOf<String?>(null) }
        val recordingBroken = remember { mutableStateOf(false) }
        val progressState = remember { mutableStateOf<Float?>(null) }
        val uploadErrorText by submitError
        val uploadFailed by recordingBroken
        val uploadProgress by progressState
        // Retry increments this counter, and the upload effect below is keyed on it.
        var uploadAttempts by remember { mutableStateOf(0) }
        val uploadStalled = rememberUploadStalled(uploadProgress, uploadAttempts)
        // Keyed on the attempt counter, so each retry tap restarts the whole upload. The first
        // three assignments clear the previous attempt's error and progress before the new try.
        // submitRecording never sends a broken recording; that one can only be discarded.
        LaunchedEffect(uploadAttempts) {
            submitRecording(
                onSubmit, keyFrames, submitError, recordingBroken, progressState, videoReady, videoFile,
                recordingUnusable, audioFile, onSent
            )
        }
        when {
            // With no error recorded, the upload screen shows progress, which may still be null.
            // Otherwise the error view offers either retry or discard, depending on whether the
            // recording is broken.
            uploadErrorText == null -> ProcedureUploading(
                uploadProgress,
                "Отправляем медику…",
                "Идёт загрузка видео и снимков. Можно свернуть приложение — отправка продолжится в фоне.",
                stalled = uploadStalled
            )
            // A broken recording offers no retry, so the user can only go back or discard.
            uploadFailed -> ProcedureError(
                message = uploadErrorText!!,
                onBack = onBack,
                onRestart = {
                    runCatching {
                        // Deletes inside runCatching, so a failed delete still lets onRestart run.
                        videoFile.value?.delete()
                        audioFile.value?.delete()
                        keyFrames.values.forEach { it.delete() }
                    }
                    onRestart()
                }
            )
            else -> ProcedureError(
                message = uploadErrorText!!,
                onBack = onBack,
                onRetry = { uploadAttempts += 1 }
            )
        }
    } else {
        // Continue on the complaints step calls stopRecording before setting FINISHING. stop()
        // only requests finalization, and the later Finalize event on the main executor is what
        // sets videoReady or recordingUnusable.
        ProcedureScaffold(title = "Медицинский осмотр", onBack = onBack) {
            // The prepare overlay shows during CONNECTING and READY, with the focusing state while
            // a start is pending.
            CameraFrame(
                previewView = previewView,
                frozenBitmap = medFrameBitmap.value,
                flashAlpha = flash.value,
                recording = recording.value != null,
                elapsedLabel = recordingTimeLabel.value,
                cameraError = cameraUnavailable.value,
                currentStep = activePhase,
                stepsDone = stepsCompleted,
                showPrepare = medStage.value == MedStage.CONNECTING || medStage.value == MedStage.READY,
                focusing = startRequested.value
            )
            // The action needs the step unlocked, no key frame being taken and no start in
            // progress.
            UnderFrameContent(
                stage = medStage.value,
                showCheck = stageCheckVisible.value,
                actionEnabled = actionUnlocked.value && !capturing.value && !startRequested.value,
                lockProgress = { actionLockProgress.value },
                level = audioLevel.value,
                onCheckFinished = {
                    scope.launch {
                        // Launched in MedExamScreen's coroutine scope; it waits the hold time and
                        // then advances the stage. Leaving the screen cancels it.
                        awaitAndAdvance(
                            capturing = capturing,
                            stageCheckVisible = stageCheckVisible,
                            frozenBitmap = medFrameBitmap,
                            stage = medStage
                        )
                    }
                },
                onStart = {
                    // Камера не поднялась: кнопка начинает медосмотр заново.
                    if (cameraUnavailable.value) onRestart() else startRequested.value = true
                },
                onCapture = { kind ->
                    captureKeyFrame(
                        previewView,
                        scope,
                        appContext,
                        capturing,
                        medFrameBitmap,
                        flash,
                        imageCapture,
                        keyFrames,
                        stageCheckVisible,
                        kind
                    )
                },
                onFinishComplaints = {
                    stopRecording(levelMeter, recording, cameraProvider, videoCapture)
                    medStage.value = MedStage.FINISHING
                },
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        }
    }
}

/**
 * Square black frame with rounded corners. Children are stacked in order: preview or error text,
 * frozen frame, prepare overlay, flash, time row and progress bar, and later children draw on top.
 */
@Composable
private fun CameraFrame(
    previewView: PreviewView,
    frozenBitmap: Bitmap?,
    flashAlpha: Float,
    recording: Boolean,
    elapsedLabel: String,
    cameraError: Boolean,
    currentStep: Int?,
    stepsDone: Int,
    showPrepare: Boolean,
    focusing: Boolean,
) {
    // Dot alpha swings between 0.25 and 1 every 650 ms. The dot is drawn in every state, and only
    // the time label depends on recording.
    val transition = rememberInfiniteTransition(label = "recBlink")
    val dotAlpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(650),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dotAlpha",
    )
    // aspectRatio(1f) after fillMaxWidth and padding makes the box square. clip comes before
    // background so the black fill follows the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // On camera failure the AndroidView is not composed, so the PreviewView is not attached.
        if (cameraError) {
            Text(
                text = "Камера недоступна",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 14.sp,
            )
        } else {
            // The factory returns the screen's single remembered PreviewView instead of creating a
            // new one, so the surface the camera Preview was bound to is the one shown.
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Застывший кадр поверх превью, пока задан frozenBitmap.
        androidx.compose.animation.Crossfade(
            targetState = frozenBitmap,
            animationSpec = tween(300),
            label = "medFrozenFrame",
        ) { bitmap ->
            if (bitmap != null) {
                // Crop matches the preview's FILL_CENTER, so the frozen frame lines up with the
                // live image it replaces.
                androidx.compose.foundation.Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Застывший кадр на время подготовки",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
            }
        }
        // Shown only before the exam starts and only while the camera works.
        AnimatedVisibility(
            visible = showPrepare && !cameraError,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(250)),
        ) {
            CameraFrameOverlay(focusing)
        }
        // Белая вспышка поверх превью с прозрачностью flashAlpha.
        if (flashAlpha > 0f) {
            // Composed only while the flash alpha is above 0, fading from 0.9 over 500 ms after
            // each capture.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = flashAlpha)),
            )
        }
        // Счётчик времени записи и мигающая красная точка в правом верхнем
        // углу превью; счётчик выезжает и сворачивается к правому краю.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The time label grows out from the right edge and shrinks back towards it, while the
            // dot stays at the end of the row.
            AnimatedVisibility(
                visible = recording,
                enter = fadeIn(tween(250)) +
                    expandHorizontally(tween(250), expandFrom = Alignment.End),
                exit = fadeOut(tween(150)) +
                    shrinkHorizontally(tween(200), shrinkTowards = Alignment.End),
            ) {
                CameraFrameLabel(elapsedLabel)
            }
            // Drawn whenever the frame is shown, with its blinking alpha.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(Color(0xFFFF3B30).copy(alpha = dotAlpha), CircleShape),
            )
        }
        // Прогресс шагов обследования внизу кадра, пока задан текущий шаг.
        AnimatedVisibility(
            visible = currentStep != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(12.dp),
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(200)),
        ) {
            // This content stays composed during the 200 ms fade-out after currentStep becomes
            // null, so CameraFrameProgress must accept a null step.
            CameraFrameProgress(currentStep, stepsDone)
        }
    }
}

// Content of the camera frame's animated preparation overlay.
@Composable
private fun CameraFrameOverlay(
    focusing: Boolean
) {
    PrepareOverlay(
        focusing,
        Modifier.fillMaxSize()
    )
}

@Composable
private fun CameraFrameLabel(
    label: String
) {
    // The 6 dp spacer after the text separates the time from the dot.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(6.dp))
    }
}

@Composable
private fun CameraFrameProgress(
    activeStepIndex: Int?,
    completedSteps: Int
) {
    // A null step becomes 0, so during the fade-out the bar shows segment 0 as current.
    ExamProgress(
        current = activeStepIndex ?: 0,
        done = completedSteps
    )
}

// Four-segment bar: finished steps are white, the current one half-transparent, the rest faint.
@Composable
private fun ExamProgress(
    current: Int,
    done: Int
) {
    // Translucent dark background with rounded corners keeps the white segments visible over a
    // bright preview.
    Row(
        modifier = Modifier
            .background(
                color = Color.Black.copy(alpha = 0.28f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The loop always runs four times, so each animateColorAsState keeps the same call
        // position across recompositions.
        for (stepIndex in 0 until EXAM_STEPS) {
            val stepColor by animateColorAsState(
                targetValue = when {
                    // The done check comes first, so a step that is both done and current shows
                    // white. Example: current 2 and done 2 give white, white, half, faint.
                    stepIndex < done -> Color.White
                    stepIndex == current -> Color.White.copy(alpha = 0.50f)
                    else -> Color.White.copy(alpha = 0.22f)
                },
                animationSpec = tween(durationMillis = 350),
                label = "medStep$stepIndex"
            )

            // weight(1f) splits the row equally among the four segments.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(
                        color = stepColor,
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * Содержимое под кадром медицинского осмотра: тело текущей стадии
 * (или галочка успеха при [showCheck]) и кнопка действия стадии.
 */
@Composable
private fun UnderFrameContent(
    stage: MedStage,
    showCheck: Boolean,
    actionEnabled: Boolean,
    lockProgress: () -> Float,
    level: Float,
    onCheckFinished: () -> Unit,
    onStart: () -> Unit,
    onCapture: (String) -> Unit,
    onFinishComplaints: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier (weight and full width) comes first, then the padding.
    Column(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Новое тело стадии появляется сразу, старое уходит коротким fade.
        // Блок занимает всё свободное место по высоте ([weight]).
        AnimatedContent(
            targetState = if (showCheck) null else stage,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            transitionSpec = { EnterTransition.None togetherWith fadeOut(tween(STAGE_EXIT_MS)) },
            contentAlignment = Alignment.TopCenter,
            label = "medStageBody",
        ) { s ->
            if (s == null) {
                // onCheckFinished is passed to SuccessCheckmark as its onFinished callback; it
                // starts the hold and the stage advance.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    SuccessCheckmark(
                        onFinished = onCheckFinished,
                    )
                }
            } else {
                // Uses s, the content's own target, rather than the current stage, so an outgoing
                // body keeps showing its own stage while it fades.
                StageBody(stage = s, level = level)
            }
        }

        // Действие стадии — кнопка внизу. На CONNECTING/FINISHING кнопки нет.
        val action: StageAction? = when (stage) {
            // No button while connecting or finishing.
            MedStage.CONNECTING, MedStage.FINISHING -> null
            MedStage.READY -> StageAction("Начать медицинский осмотр", onStart)
            MedStage.ALCOTESTER, MedStage.TONOMETER, MedStage.THERMOMETER -> {
                // The three stages in this branch are exactly the map's keys. The kind is read
                // when the button is built and then passed to onCapture.
                val photoKind = captureStages.getValue(stage).photoKind
                StageAction("Сделать снимок") {
                    onCapture(photoKind)
                }
            }

            // Continue on the complaints step stops the recording and switches to the upload view.
            MedStage.COMPLAINTS -> StageAction("Продолжить", onFinishComplaints)
        }

        // Кнопка появляется с задержкой: fade + выезд снизу на половину своей высоты;
        // исчезает коротким fade.
        val enterAction = fadeIn(tween(320, delayMillis = 200)) +
                slideInVertically(
                    animationSpec = tween(320, delayMillis = 200, easing = FastOutSlowInEasing),
                    initialOffsetY = { it / 2 },
                )
        // Short 120 ms exit, matching the stage body's fade-out.
        val exitAction = fadeOut(tween(120))

        // Between two stages that both have an action the button stays visible, and only its
        // label, handler and lock change.
        AnimatedVisibility(
            visible = action != null,
            enter = enterAction,
            exit = exitAction,
        ) {
            action?.animatedActionContent(actionEnabled, lockProgress)
        }
    }
}

@Composable
private fun StageBody(stage: MedStage, level: Float) {
    // Fills the space AnimatedContent gives it, with content aligned to the top.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (stage) {
            // The equalizer uses enterRise order 2, so it rises after the header's two lines
            // (orders 0 and 1).
            MedStage.COMPLAINTS -> {
                StageHeader(
                    "Жалобы имеются? 🧑‍⚕️",
                    "Проговорите голосом, есть ли у вас жалобы на самочувствие. "
                        + "Всё хорошо? Так и скажите!",
                )
                Spacer(Modifier.height(28.dp))
                VoiceEqualizer(
                    amplitude = level,
                    modifier = Modifier.enterRise(2).fillMaxWidth().height(64.dp),
                )
            }
            MedStage.ALCOTESTER,
            MedStage.TONOMETER,
            MedStage.THERMOMETER,
            -> {
                // The three instrument stages share one body and differ only in the title and hint
                // from the map.
                val c = captureStages.getValue(stage)
                StageHeader(c.title, c.hint)
            }
            // The checkmark line and the explanation rise as orders 0 and 1.
            MedStage.READY -> {
                Spacer(Modifier.height(28.dp))
                Row(
                    modifier = Modifier.enterRise(0),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SuccessCheckmark(size = 26.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Связь с медиком установлена!",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "При начале осмотра активируется запись с камеры. "
                        + "Подготовьте оборудование.",
                    modifier = Modifier.enterRise(1),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The pulse and label rise as orders 0 and 1.
            MedStage.CONNECTING -> {
                Spacer(Modifier.height(12.dp))
                ConnectingPulse(modifier = Modifier.enterRise(0))
                Spacer(Modifier.height(10.dp))
                ConnectingLabel(modifier = Modifier.enterRise(1))
            }
            // Draws nothing; at FINISHING the whole recording view is crossfading to the upload
            // view.
            MedStage.FINISHING -> Unit
        }
    }
}

/**
 * Подшаг экрана: заголовок крупным, подсказка мягким тоном. Строки выезжают
 * снизу-вверх по каскаду [enterRise] (320 мс).
 */
@Composable
private fun StageHeader(title: String, hint: String) {
    // Emits straight into the caller's Column without its own container, so its spacers and texts
    // stack within StageBody's layout.
    Spacer(Modifier.height(8.dp))
    Text(
        title, color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp,
        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        modifier = Modifier.enterRise(0)
    )
    Spacer(Modifier.height(10.dp))
    Text(
        hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
        textAlign = TextAlign.Center, lineHeight = 21.sp,
        modifier = Modifier.enterRise(1)
    )
}

/** Сдвиг, с которым строка выезжает снизу (14.dp → 0). */
private val StageRise = 14.dp

/**
 * Кнопка действия шага. Пока кнопка недоступна, слева направо рисуется
 * полупрозрачная заливка по доле [lockProgress]. Нажатие пишется в лог.
 */
@Composable
private fun StageActionButton(
    text: String,
    enabled: Boolean,
    lockProgress: () -> Float,
    onClick: () -> Unit,
) {
    // Colours animate over 250 ms between the enabled and disabled looks. The disabled colours are
    // set to the same animated values, so Button does not swap in its own disabled palette.
    val colors = MaterialTheme.colorScheme
    // Выполнимая кнопка — сплошная «живая» краска; недоступная — спокойная
    // серая. Плавно, через цвета, а не мигая.
    val container by animateColorAsState(
        if (enabled) colors.primary else colors.onSurface.copy(alpha = 0.12f),
        tween(250), label = "medButtonContainer"
    )
    // Text colour, following the same enabled and disabled rule as the container.
    val content by animateColorAsState(
        if (enabled) colors.onPrimary else colors.onSurface.copy(alpha = 0.38f),
        tween(250), label = "medButtonContent"
    )
    // Заливка от левого края — только пока кнопка недоступна и прогресс не дошёл до конца.
    val glow = colors.primary.copy(alpha = 0.22f)
    // Every tap is logged with the label before the handler runs; Button ignores taps while
    // disabled.
    Button(
        onClick = {
            AppLog.ui("кнопка: «$text»")
            onClick()
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(CircleShape)
            .drawWithContent {
                // The fill is drawn after the content, over the label. Example: 2 s into the 5 s
                // lock, progress is 0.4 and the fill covers the left 40% of the width.
                drawContent()
                val progress = lockProgress()
                // On READY with a start pending the button is disabled but progress is 1, so no
                // fill is drawn.
                if (!enabled && progress < 1f) {
                    drawRect(color = glow, size = Size(size.width * progress, size.height))
                }
            },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = container, contentColor = content,
            disabledContainerColor = container, disabledContentColor = content
        )
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Каскадное «въезжание снизу»: задержка растёт с порядковым номером [order]. */
@Composable
private fun Modifier.enterRise(order: Int): Modifier {
    // Each call site has its own Animatable starting at 0. LaunchedEffect(Unit) runs once per
    // entry into composition, so a line rises when its stage body appears and not on
    // recomposition.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Example: order 1 waits 120 + 70 = 190 ms and then rises for 320 ms.
        delay(STAGE_EXIT_MS + order * STAGE_STAGGER_MS)
        progress.animateTo(1f, tween(STAGE_ENTER_MS, easing = FastOutSlowInEasing))
    }
    // progress is read inside the graphicsLayer block, so each animation frame updates only the
    // layer. The line moves from 14 dp below its place up to 0 while alpha goes from 0 to 1.
    return graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * StageRise.toPx()
    }
}

// Helpers for the medical examination screen: camera recording start and stop,
// key frame capture with its flash animation, stage advancement and a content transition.

@Composable
private fun keepScreenOnEffect(view: View) {
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * Requires no active recording and a bound VideoCapture; otherwise it changes nothing. It creates
 * paired cache files, resets the finalize flags, starts the video, gives the PCM file to the
 * meter, stamps the start time for the timer and moves to the first instrument stage.
 */
private fun startRecording(
    view: PreviewView,
    context: Context,
    meter: AudioLevelMeter,
    recordingState: MutableState<Recording?>,
    captureState: MutableState<VideoCapture<Recorder>?>,
    recordingFileState: MutableState<File?>,
    audioFileState: MutableState<File?>,
    finalizedState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
    startedAtState: MutableState<Long?>,
    stageState: MutableState<MedStage>,
) {
    var recording by recordingState
    var recordingFile by recordingFileState
    var finalized by finalizedState
    var failed by failedState
    var startedAt by startedAtState
    var stage by stageState
    val videoCapture = captureState.value
    if (recording == null && videoCapture != null) {
        // Video rotation follows the preview's display; it is 0 when the view is not attached to a
        // display.
        videoCapture.targetRotation = view.display?.rotation ?: 0
        // One timestamp in both names pairs the video file with its PCM file.
        val stamp = System.currentTimeMillis()
        val videoFile = File(context.cacheDir, "med_exam_$stamp.mp4")
        val audioFile = File(context.cacheDir, "med_audio_$stamp.pcm")
        recordingFile = videoFile
        audioFileState.value = audioFile
        // Cleared before the new recording starts, so flags from an earlier recording are not
        // carried over.
        finalized = false
        failed = false
        // prepareRecording is not given withAudioEnabled, so the video has no audio track; sound
        // goes only to the separate PCM file through the meter.
        recording = videoCapture.output
            .prepareRecording(
                context,
                FileOutputOptions.Builder(videoFile)
                    .setFileSizeLimit(MAX_VIDEO_BYTES)
                    .build(),
            )
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // Finalize arrives once, when the recording ends by stop, error or the size
                    // limit. Reaching the size limit is reported as an error, so that case also
                    // sets failed. failed is written before finalized.
                    failed = event.hasError() || !videoFile.exists() || videoFile.length() == 0L
                    finalized = true
                }
            }
        meter.start(audioFile)
        // Setting the start time triggers the timer effect, which is keyed on it.
        startedAt = System.currentTimeMillis()
        // Entering the first instrument stage starts its 5 s button lock.
        stage = MedStage.ALCOTESTER
    }
}

/**
 * Ends the session after the complaints step. stop() requests finalization, and the holder is
 * cleared so the time label hides. The meter is stopped and every use case unbound, and nulling
 * VideoCapture keeps startRecording from starting again.
 */
private fun stopRecording(
    meter: AudioLevelMeter,
    recordingState: MutableState<Recording?>,
    cameraState: MutableState<ProcessCameraProvider?>,
    captureState: MutableState<VideoCapture<Recorder>?>,
) {
    var recording by recordingState
    val cameraProvider by cameraState
    // runCatching keeps a stop failure from skipping the meter stop and the unbind.
    runCatching { recording?.stop() }
    recording = null
    meter.stop()
    cameraProvider?.unbindAll()
    captureState.value = null
}

/**
 * Ignores taps while a capture is in progress. It freezes the preview, plays the flash and saves
 * med_<kind>.jpg through ImageCapture, or from the preview bitmap when ImageCapture is absent.
 * Success records the file and shows the checkmark, but capturing stays true until
 * advanceAfterCheck; failure resets at once.
 */
private fun captureKeyFrame(
    view: PreviewView,
    scope: CoroutineScope,
    context: Context,
    capturingState: MutableState<Boolean>,
    frozenBitmapState: MutableState<Bitmap?>,
    flash: Animatable<Float, AnimationVector1D>,
    imageCaptureState: MutableState<ImageCapture?>,
    capturedPhotos: ConcurrentHashMap<String, File>,
    stageCheckVisibleState: MutableState<Boolean>,
    kind: String,
) {
    var isCapturing by capturingState
    var frozenBitmap by frozenBitmapState
    var stageCheckVisible by stageCheckVisibleState
    val imageCapture by imageCaptureState
    // Guards against double taps until the stage advances or onFailed resets the flag.
    if (isCapturing) return
    isCapturing = true
    // PreviewView.bitmap is the current preview frame, or null before the stream has started.
    frozenBitmap = view.bitmap
    // The flash runs independently of the save, so it plays even when saving fails.
    scope.launch {
        flash.snapTo(0.9f)
        flash.animateTo(0f, animationSpec = tween(500))
    }
    // Fixed name per kind in the cache directory, so a retry overwrites the earlier file.
    val photoFile = File(context.cacheDir, "med_$kind.jpg")

    // Resets the busy flag and the frozen frame, so the button enables again and the live preview
    // returns, then shows a toast.
    fun onFailed(error: Throwable?) {
        isCapturing = false
        frozenBitmap = null
        AppLog.error("ДМО: снимок $kind не сохранён", error)
        Toast
            .makeText(context, "Не удалось сделать снимок. Попробуйте ещё раз.", Toast.LENGTH_LONG)
            .show()
    }

    // takePicture returns Unit, so let yields non-null and the run branch executes only when
    // ImageCapture is null.
    imageCapture?.let { capture ->
        capture.targetRotation = view.display?.rotation ?: 0
        // The callbacks run on the main executor, so the state writes in them happen on the main
        // thread.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The map entry is stored before the check is shown, so the file is recorded
                    // by the time the stage advances.
                    capturedPhotos[kind] = photoFile
                    stageCheckVisible = true
                }

                // Any ImageCaptureException goes to onFailed, which logs it.
                override fun onError(exception: ImageCaptureException) = onFailed(exception)
            },
        )
    } ?: run {
        // Without an image capture use case, save the preview frame instead.
        val bitmap = view.bitmap
        // A null preview frame cannot be saved and counts as a failure.
        if (bitmap == null) {
            onFailed(null)
        } else {
            scope.launch {
                // compress returns a Boolean. Any exception from opening the file or compressing
                // it becomes false through getOrDefault. JPEG quality is 90.
                val saved = withContext(Dispatchers.IO) {
                    runCatching {
                        photoFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    }.getOrDefault(false)
                }
                // After withContext the coroutine resumes on the scope's dispatcher, so the state
                // writes happen there.
                if (saved) {
                    capturedPhotos[kind] = photoFile
                    stageCheckVisible = true
                } else {
                    onFailed(null)
                }
            }
        }
    }
}

/**
 * Clears the capture flags and moves to the next stage. For any stage outside the three instrument
 * stages the stage is kept and only the flags are cleared.
 */
private fun advanceAfterCheck(
    capturingState: MutableState<Boolean>,
    stageCheckVisibleState: MutableState<Boolean>,
    frozenBitmapState: MutableState<Bitmap?>,
    stageState: MutableState<MedStage>,
) {
    var isCapturing by capturingState
    var stageCheckVisible by stageCheckVisibleState
    var frozenBitmap by frozenBitmapState
    var stage by stageState
    // Clearing capturing lets the next stage's button enable once its lock ends; clearing the
    // check returns the body from the checkmark to a stage.
    isCapturing = false
    stageCheckVisible = false
    frozenBitmap = null
    // Example: ALCOTESTER becomes TONOMETER, which restarts the 5 s lock and gives a new unlock
    // holder set to false.
    stage = when (stage) {
        MedStage.ALCOTESTER -> MedStage.TONOMETER
        MedStage.TONOMETER -> MedStage.THERMOMETER
        MedStage.THERMOMETER -> MedStage.COMPLAINTS
        else -> stage
    }
}

private fun <S> AnimatedContentTransitionScope<S>.contentTransform(): ContentTransform =
    fadeIn(animationSpec = tween(280, delayMillis = 80)) togetherWith
        fadeOut(animationSpec = tween(160))

/**
 * Держит результат проверки на экране 250 мс, затем переходит к следующему этапу.
 */
internal suspend fun awaitAndAdvance(
    capturing: MutableState<Boolean>,
    stageCheckVisible: MutableState<Boolean>,
    frozenBitmap: MutableState<Bitmap?>,
    stage: MutableState<MedStage>,
) {
    // Holds the checkmark state for 250 ms before the stage is advanced.
    delay(CHECK_HOLD_MS)
    advanceAfterCheck(capturing, stageCheckVisible, frozenBitmap, stage)
}
