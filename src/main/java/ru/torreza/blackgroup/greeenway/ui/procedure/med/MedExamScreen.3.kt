package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureError
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureScaffold
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureUploading
import ru.torreza.blackgroup.greeenway.ui.procedure.rememberUploadStalled

@Composable
internal fun MedExamAnimatedContent(
    upload: suspend (List<File>, (Float) -> Unit) -> Unit,
    keyFrames: ConcurrentHashMap<String, File>,
    onSent: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
    photoFile: MutableState<File?>,
    videoFile: MutableState<File?>,
    snapshotFile: MutableState<File?>,
    audioFile: MutableState<File?>,
    previewView: PreviewView,
    zoom: Animatable<Float, AnimationVector1D>,
    procedureTasks: Int?,
    cameraLensFacing: Int,
    pulse: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    appContext: Context,
    audioWaveform: AudioLevelMeter,
    medFrameBitmap: MutableState<Bitmap?>,
    recording: MutableState<Recording?>,
    frameStatus: MutableState<String?>,
    procedureGuideText: MutableState<Boolean>,
    medStage: MutableState<MedStage>,
    stopping: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    audioReady: MutableState<Boolean>,
    cancelled: MutableState<Boolean>,
    progress: State<Float>,
    recoveryAttempts: MutableState<Int>,
    cameraProvider: MutableState<ProcessCameraProvider?>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    animatedContentScope: AnimatedContentScope,
    uploading: Boolean
) {
    if (uploading) {
        var uploadErrorText by remember { mutableStateOf<String?>(null) }
        var uploadFailed by remember { mutableStateOf(false) }
        var uploadProgress by remember { mutableStateOf<Float?>(null) }
        var uploadAttempts by remember { mutableStateOf(0) }
        // Also keyed on the attempt count, so a retry is judged as a fresh upload.
        val uploadStalled = rememberUploadStalled(uploadProgress, uploadAttempts)
        // Keyed on the attempt counter, so each retry tap restarts the whole upload. The first
        // three assignments clear the previous attempt's error and progress before the new try.
        LaunchedEffect(uploadAttempts) {
            uploadErrorText = null
            uploadFailed = false
            uploadProgress = null
            try {
                // Null slots are dropped, and key frames go after the four fixed files. Their
                // order follows the map's iteration order, which ConcurrentHashMap does not fix.
                val files = listOfNotNull(
                    photoFile.value,
                    videoFile.value,
                    snapshotFile.value,
                    audioFile.value
                ) + keyFrames.values
                // Progress is only ever set from this callback. It stays null until the uploader
                // first reports.
                upload(files) { uploadProgress = it }
                // Reached only when upload returns without throwing.
                onSent()
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that leaving the uploading state or a new retry key
                // stops the upload quietly instead of showing it as an error.
                throw cancellation
            } catch (throwable: Throwable) {
                // Network failures can be retried; anything else can only be discarded
                uploadFailed = throwable !is IOException
                // The text is never null, because it falls back to toString(). The error branches
                // below depend on that for their !! reads.
                uploadErrorText = throwable.message ?: throwable.toString()
            }
        }
        when {
            // Null error text means an attempt is running or was just reset by a retry.
            uploadErrorText == null -> ProcedureUploading(
                uploadProgress,
                "Отправляем медику…",
                "Идёт загрузка видео и снимков. Можно свернуть приложение — отправка продолжится в фоне.",
                stalled = uploadStalled
            )
            // Non-network errors offer no retry, so the user can only go back or discard.
            uploadFailed -> ProcedureError(
                message = uploadErrorText!!,
                onBack = onBack,
                onClose = {
                    runCatching {
                        videoFile.value?.delete()
                        audioFile.value?.delete()
                        keyFrames.values.forEach { it.delete() }
                    }
                    onClose()
                }
            )
            else -> ProcedureError(
                message = uploadErrorText!!,
                onBack = onBack,
                onRetry = { uploadAttempts += 1 }
            )
        }
    } else {
        ProcedureScaffold(title = "Медицинский осмотр", onBack = onBack) {
            CameraFrame(
                previewView = previewView,
                previewFrame = medFrameBitmap.value,
                zoomRatio = zoom.value,
                isRecording = recording.value != null,
                statusText = frameStatus.value,
                procedureGuideText = procedureGuideText.value,
                procedureTasks = procedureTasks,
                cameraLensFacing = cameraLensFacing,
                showLiveVisionLabels = medStage.value == MedStage.CONNECTING || medStage.value == MedStage.READY,
                slowCaptureInProgress = stopping.value
            )
            // Finishing needs audio to be ready, the exam not to be cancelled, and no early stop
            // in progress.
            UnderFrameContent(
                stage = medStage.value,
                busy = busy.value,
                canFinish = audioReady.value && !cancelled.value && !stopping.value,
                pulseRadius = { pulse.value },
                uploadProgress = progress.value,
                onPrimary = {
                    scope.launch {
                        // Launched in the caller's scope, so finishing continues even if this
                        // content recomposes.
                        finishMedExamRecording(
                            cancelled = cancelled,
                            busy = busy,
                            previewFrame = medFrameBitmap,
                            stage = medStage
                        )
                    }
                },
                onStopEarly = {
                    stopping.value = true
                },
                onRecover = { kind ->
                    captureKeyFrame(
                        previewView,
                        scope,
                        appContext,
                        cancelled,
                        medFrameBitmap,
                        zoom,
                        recoveryAttempts,
                        keyFrames,
                        busy,
                        kind
                    )
                },
                onKeepWaiting = {
                    stopRecording(audioWaveform, recording, cameraProvider, videoCapture)
                    medStage.value = MedStage.FINISHING
                },
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        }
    }
}
