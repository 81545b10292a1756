package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import java.io.File
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter

/**
 * Reading the value inside composition subscribes the caller to later changes of this state.
 */
fun floatValue(state: State<Float>): Float =
    state.value

fun colorValue(state: State<Color>): Color =
    state.value

fun setVideoCapture(state: MutableState<VideoCapture<Recorder>?>, capture: VideoCapture<Recorder>) {
    state.value = capture
}

fun setImageCapture(state: MutableState<ImageCapture?>, capture: ImageCapture) {
    state.value = capture
}

fun setCameraProvider(state: MutableState<ProcessCameraProvider?>, provider: ProcessCameraProvider) {
    state.value = provider
}

/**
 * Unlike the other camera setters this accepts null, which clears the stored recording.
 */
fun setRecording(state: MutableState<Recording?>, recording: Recording?) {
    state.value = recording
}

fun setCapturedFile(state: MutableState<File?>, file: File) {
    state.value = file
}

fun setRecordedFile(state: MutableState<File?>, file: File) {
    state.value = file
}

fun setStage(state: MutableState<MedStage>, stage: MedStage) {
    state.value = stage
}

fun setBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap) {
    state.value = bitmap
}

/**
 * Null clears the elapsed time.
 */
fun setElapsedMillis(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setNoticeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Null clears the progress value.
 */
fun setProgressValue(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

// Releases the audio meter and resets the states it fed when the effect leaves composition.
fun stopAudioLevelMeter(
    meter: AudioLevelMeter,
    levelState: MutableState<Float>,
    listeningState: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    meter.stop()
    // Zero and false are what the UI shows once the meter is stopped.
    levelState.value = 0f
    listeningState.value = false
}

/**
 * Ignores the context and hands back the given view, so every call yields that same PreviewView
 * instance.
 */
fun previewViewFactory(view: PreviewView, @Suppress("UNUSED_PARAMETER") context: Context): PreviewView =
    view

@Composable
fun restartCameraFrame(
    view: PreviewView,
    bitmap: Bitmap?,
    zoomLevel: Float,
    active: Boolean,
    label: String,
    mirror: Boolean,
    rotationDegrees: Int?,
    previewFrameIndex: Int,
    showGuide: Boolean,
    showFrameOverlay: Boolean
) {
    // Forwards every argument unchanged and in the same order.
    CameraFrame(view, bitmap, zoomLevel, active, label, mirror, rotationDegrees, previewFrameIndex, showGuide, showFrameOverlay)
}

@Composable
fun restartExamProgress(index: Int, count: Int) {
    ExamProgress(index, count)
}

@Composable
fun restartStageHeader(title: String, subtitle: String) {
    StageHeader(title, subtitle)
}

@Composable
fun restartStageActionButton(
    text: String,
    enabled: Boolean,
    progress: (() -> Float)?,
    onClick: () -> Unit
) {
    StageActionButton(text, enabled, progress, onClick)
}

@Composable
fun RowScope.StageActionButtonLabel(text: String) {
    // The animation runs only when the text value changes; a single line with an ellipsis keeps
    // long labels from growing the button's height.
    AnimatedContent(
        targetState = text,
        transitionSpec = { stageActionTransition() },
        label = "medButtonLabel"
    ) { stageText ->
        Text(
            text = stageText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The new label fades in over 200 ms after an 80 ms delay while the old one fades out over 120 ms,
 * so the two overlap only from 80 to 120 ms and the new text is fully shown at 280 ms.
 */
private fun stageActionTransition(): androidx.compose.animation.ContentTransform =
    (fadeIn(animationSpec = tween(durationMillis = 200, delayMillis = 80)) togetherWith
            fadeOut(animationSpec = tween(durationMillis = 120)))

@Composable
fun restartStageBody(
    stage: MedStage,
    progress: Float
) {
    StageBody(stage, progress)
}

@Composable
fun restartUnderFrameContent(
    stage: MedStage,
    showHint: Boolean,
    cameraActive: Boolean,
    onAction: () -> Unit,
    progress: Float,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
    onSampleProgress: (Float) -> Unit,
    onResetProgress: () -> Unit,
    modifier: Modifier = Modifier
) {
    UnderFrameContent(
        stage,
        showHint,
        cameraActive,
        onAction,
        progress,
        onRetry,
        onSkip,
        onSampleProgress,
        onResetProgress,
        modifier
    )
}

@Composable
fun restartMedExamScreen(
    onNext: (Bitmap, File, File) -> Unit,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    onMockCapture: () -> Unit,
    onSwitchToEsc50: () -> Unit
) {
    // The four callbacks are passed straight through in declaration order.
    MedExamScreen(onNext, onBack, onFinish, onMockCapture, onSwitchToEsc50)
}
