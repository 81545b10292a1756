package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter

// Helpers for the medical examination screen: camera recording start and stop,
// key frame capture with its flash animation, stage advancement and a content transition.

@Composable
private fun keepScreenOnEffect(view: View) {
    DisposableEffect(view) {
        // The flag is cleared on dispose, and also when `view` changes.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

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
    // Runs only when nothing is recording and a capture use case is bound. Repeated calls do
    // nothing, and so do calls after stopRecording until a capture is set again.
    if (recording == null && videoCapture != null) {
        // Falls back to rotation 0 when the view has no display.
        videoCapture.targetRotation = view.display?.rotation ?: 0
        // One timestamp names both files so the video and the audio can be paired.
        val stamp = System.currentTimeMillis()
        val videoFile = File(context.cacheDir, "med_exam_$stamp.mp4")
        val audioFile = File(context.cacheDir, "med_audio_$stamp.pcm")
        recordingFile = videoFile
        audioFileState.value = audioFile
        finalized = false
        failed = false
        // The file size limit is 280 MiB, that is 293,601,280 bytes.
        recording = videoCapture.output
            .prepareRecording(
                context,
                FileOutputOptions.Builder(videoFile)
                    .setFileSizeLimit(280L * 1024L * 1024L)
                    .build(),
            )
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // A recording counts as failed when the finalize event has an error or the
                    // file is missing or empty. `failed` is written before `finalized`, so anyone
                    // reacting to `finalized` already sees the final value.
                    failed = event.hasError() || !videoFile.exists() || videoFile.length() == 0L
                    finalized = true
                }
            }
        meter.start(audioFile)
        startedAt = System.currentTimeMillis()
        stage = MedStage.ALCOTESTER
    }
}

private fun stopRecording(
    meter: AudioLevelMeter,
    recordingState: MutableState<Recording?>,
    cameraState: MutableState<ProcessCameraProvider?>,
    captureState: MutableState<VideoCapture<Recorder>?>,
) {
    var recording by recordingState
    val cameraProvider by cameraState
    // A failing stop is ignored, so the state below is always reset.
    runCatching { recording?.stop() }
    recording = null
    meter.stop()
    // Clearing the capture prevents startRecording from starting again on an unbound use case.
    cameraProvider?.unbindAll()
    captureState.value = null
}

private fun captureKeyFrame(
    view: PreviewView,
    scope: CoroutineScope,
    context: Context,
    capturingState: MutableState<Boolean>,
    frozenBitmapState: MutableState<Bitmap?>,
    animatable: Animatable<Float, AnimationVector1D>,
    imageCaptureState: MutableState<ImageCapture?>,
    capturedPhotos: ConcurrentHashMap<String, File>,
    stageCheckVisibleState: MutableState<Boolean>,
    kind: String,
) {
    var isCapturing by capturingState
    var frozenBitmap by frozenBitmapState
    var stageCheckVisible by stageCheckVisibleState
    val imageCapture by imageCaptureState
    // Re-entrancy guard. On success the flag stays true until advanceAfterCheck clears it, so no
    // second shot can be taken while the check mark is showing.
    if (isCapturing) return
    isCapturing = true
    // Freezes the current preview frame on screen while the photo is saved.
    frozenBitmap = view.bitmap
    scope.launch {
        // Flash effect that jumps to 0.9 and fades to 0 over 500 ms.
        animatable.snapTo(0.9f)
        animatable.animateTo(0f, animationSpec = tween(500))
    }
    // The name depends only on `kind`, so a retake overwrites the same file and the same map
    // entry.
    val photoFile = File(context.cacheDir, "med_$kind.jpg")

    fun onFailed(error: Throwable?) {
        isCapturing = false
        frozenBitmap = null
        AppLog.error("ДМО: снимок $kind не сохранён", error)
        Toast
            .makeText(context, "Не удалось сделать снимок. Попробуйте ещё раз.", Toast.LENGTH_LONG)
            .show()
    }

    imageCapture?.let { capture ->
        capture.targetRotation = view.display?.rotation ?: 0
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    capturedPhotos[kind] = photoFile
                    stageCheckVisible = true
                }

                override fun onError(exception: ImageCaptureException) = onFailed(exception)
            },
        )
    } ?: run {
        // Without an image capture use case, save the preview frame instead.
        val bitmap = view.bitmap
        if (bitmap == null) {
            onFailed(null)
        } else {
            scope.launch {
                val saved = withContext(Dispatchers.IO) {
                    runCatching {
                        // `compress` returning false and any thrown exception both count as
                        // failure.
                        photoFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    }.getOrDefault(false)
                }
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
    isCapturing = false
    stageCheckVisible = false
    frozenBitmap = null
    // Stages after THERMOMETER are left unchanged.
    stage = when (stage) {
        MedStage.ALCOTESTER -> MedStage.TONOMETER
        MedStage.TONOMETER -> MedStage.THERMOMETER
        MedStage.THERMOMETER -> MedStage.COMPLAINTS
        else -> stage
    }
}

/**
 * The incoming content starts at 80 ms and ends at 360 ms. The outgoing content fades out over the
 * first 160 ms, so the two overlap for 80 ms.
 */
private fun <S> AnimatedContentTransitionScope<S>.contentTransform(): ContentTransform =
    fadeIn(animationSpec = tween(280, delayMillis = 80)) togetherWith
        fadeOut(animationSpec = tween(160))
