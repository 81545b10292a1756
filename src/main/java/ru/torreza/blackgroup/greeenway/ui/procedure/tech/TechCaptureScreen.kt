/*
 * Guided camera capture that walks through a list of TechPhoto steps, one shot per step. On entry
 * it keeps the screen on, forces sensor landscape with hidden system bars, and binds a back-camera
 * Preview and ImageCapture to the lifecycle; the disposable effects handle exit. stepIndex is the
 * shared cursor. shoot() saves a JPEG for the current step's kind and reports it through
 * onCaptured. advanceCaptureStep then waits, clears justCaptured, and either moves the cursor on
 * or calls onReviewRequested after the last step. The shutter stays disabled during a shot and
 * during that pause.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.core.logging.AppLog

/**
 * Calling get on the provider future blocks this coroutine's thread until the provider is ready.
 */
private suspend fun Context.awaitCameraProvider(): ProcessCameraProvider = ProcessCameraProvider.getInstance(this).get()

// Waits briefly after a shot, then moves to the next step or finishes on the last one.
private suspend fun advanceCaptureStep(
    steps: List<TechPhoto>,
    onFinished: () -> Unit,
    justCaptured: androidx.compose.runtime.MutableState<Boolean>,
    stepIndex: androidx.compose.runtime.MutableIntState,
) {
    // The 650 ms pause keeps justCaptured true briefly before it is cleared.
    delay(650)
    // Clearing the flag re-enables the shutter and turns it back from green to white.
    justCaptured.value = false
    // Using >= also finishes when the index is past the end; with empty steps, lastIndex is -1, so
    // it finishes at once.
    if (stepIndex.intValue >= steps.lastIndex) {
        // With three steps lastIndex is 2, so the shot at index 2 ends capture here instead of
        // incrementing.
        onFinished()
    } else {
        // The index is saveable state, so the incremented value survives activity recreation such
        // as a configuration change.
        stepIndex.intValue++
    }
}

/**
 * Съёмка ракурсов по порядку [steps]: задняя камера, альбомный экран без системных панелей,
 * контур машины поверх превью. Каждый снимок уходит в [onCaptured], после последнего —
 * [onReviewRequested].
 */
@Composable
fun TechCaptureScreen(
    steps: List<TechPhoto>,
    onCaptured: (kind: String, uri: Uri) -> Unit,
    onReviewRequested: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // A single PreviewView is kept across recompositions, so the surface provider bound below
    // stays the one that AndroidView shows.
    val previewView = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    // The provider is held in state and handed to CameraProviderDisposable once binding succeeds.
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // This stays null until binding succeeds; shoot() and the shutter's enabled check both depend
    // on it.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    var cameraFailed by remember { mutableStateOf(false) }
    var shooting by remember { mutableStateOf(false) }
    val justCaptured = remember { mutableStateOf(false) }
    // rememberSaveable keeps the current step across activity recreation, so capture resumes at
    // the same angle.
    val stepIndex = rememberSaveable { mutableIntStateOf(0) }

    DisposableEffect(view) {
        // keepScreenOn is set on the host view while this effect is in composition; the returned
        // object is what runs on disposal.
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    DisposableEffect(Unit) {
        // Without an Activity in the context chain there is no window to change, so a no-op
        // disposable is returned.
        val activity = context.findActivity() ?: return@DisposableEffect LandscapeImmersiveNoOpDispose()
        // The previous orientation is read before it is overwritten and is handed to the restore
        // object.
        val previous = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
            // The bars are hidden, and a swipe shows them only briefly, so the preview keeps the
            // full screen.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        LandscapeImmersiveRestore(activity, previous)
    }
    LaunchedEffect(Unit) {
        try {
            // awaitCameraProvider blocks on the future, so it runs on the IO dispatcher to keep
            // the main thread free.
            val provider = withContext(Dispatchers.IO) { context.awaitCameraProvider() }
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            // Latency-first capture mode trades some image quality for faster shots.
            val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            // The provider is process-wide; unbinding first clears use cases left bound by an
            // earlier screen before this one binds.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            cameraProvider.value = provider
            imageCapture.value = capture
        } catch (e: Exception) {
            cameraFailed = true
            AppLog.error("ДТО: камера недоступна", e)
        }
    }
    DisposableEffect(Unit) { CameraProviderDisposable(cameraProvider) }

    // Re-read on each recomposition; coerceIn keeps the lookup inside the list when the index is
    // past the end.
    val step = steps[stepIndex.intValue.coerceIn(0, steps.lastIndex)]
    fun shoot() {
        val capture = imageCapture.value ?: return
        // kind is captured now, so the callback reports the step that was shot even if stepIndex
        // changes before the file is saved.
        val kind = step.kind
        shooting = true
        // A millisecond timestamp in the name keeps a retake of the same kind from overwriting the
        // earlier file in the cache directory.
        val file = File(context.cacheDir, "tech_${kind}_${System.currentTimeMillis()}.jpg")
        // Callbacks run on the main executor, so they can update Compose state and show a Toast
        // directly.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    shooting = false
                    // savedUri is used when CameraX provides one; otherwise the code falls back to
                    // the file's own Uri.
                    onCaptured(kind, outputFileResults.savedUri ?: Uri.fromFile(file))
                    justCaptured.value = true
                    // Launched in the composition scope, so the pause and the step advance are
                    // cancelled if the screen leaves.
                    scope.launch { advanceCaptureStep(steps, onReviewRequested, justCaptured, stepIndex) }
                }

                override fun onError(exception: ImageCaptureException) {
                    // On failure the step does not change and the shutter is enabled again, so the
                    // user can simply retry.
                    shooting = false
                    AppLog.error("ДТО: снимок $kind не сохранён", exception)
                    Toast.makeText(context, "Не удалось сделать снимок. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                }
            },
        )
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (cameraFailed) {
            Text("Камера недоступна", Modifier.align(Alignment.Center), color = Color.White, fontSize = 14.sp)
        } else {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        }
        // The 120 dp end padding equals 24 + 72 + 24, the shutter button's padding and size, so
        // the outline never sits under it.
        CarMaskOverlay(step.mask, Modifier.fillMaxSize(), PaddingValues(start = 24.dp, top = 72.dp, end = 120.dp, bottom = 16.dp))
        Row(Modifier.align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, "Закрыть", tint = Color.White) }
            Column {
                // The counter is 1-based, so index 0 of 5 steps reads as 1 of 5.
                Text(
                    "${stepIndex.intValue + 1} из ${steps.size} · ${step.title}",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(step.hint, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            }
        }
        // Кнопка съёмки; после снимка на миг показывает галочку.
        Box(
            Modifier.align(Alignment.CenterEnd).padding(24.dp).size(72.dp).clip(CircleShape)
                .background(if (justCaptured.value) Color(0xFF34C759) else Color.White)
                .clickable(enabled = !shooting && !justCaptured.value && imageCapture.value != null) { shoot() },
            contentAlignment = Alignment.Center,
        ) {
            if (justCaptured.value) Icon(Icons.Rounded.Check, "Снято", tint = Color.White)
            else Icon(Icons.Rounded.PhotoCamera, "Сделать снимок", tint = Color.Black)
        }
    }
}

/**
 * Walks baseContext through nested ContextWrappers until it finds an Activity, and returns null if
 * the chain ends without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
