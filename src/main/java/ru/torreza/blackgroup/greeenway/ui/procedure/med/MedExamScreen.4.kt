package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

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
    // Alpha goes 0.25 → 1 → 0.25, 650 ms each way, so one blink takes 1.3 s.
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
    // aspectRatio comes after padding, so the area inside the padding is square: a 360 dp width
    // gives a 328 × 328 dp frame. Clipping after that rounds the square's corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        if (cameraError) {
            Text(
                text = "Камера недоступна",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 14.sp,
            )
        } else {
            // The factory returns the caller's previewView instead of creating a view, and it runs
            // only when this view enters composition, so a later different previewView is not
            // picked up.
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
                // Crop fills the square frame and trims the edges of a non-square bitmap.
                androidx.compose.foundation.Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Застывший кадр на время подготовки",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
            }
        }
        // Hidden on a camera error even when showPrepare is set.
        AnimatedVisibility(
            visible = showPrepare && !cameraError,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(250)),
        ) {
            focusingIndicator(focusing = focusing)
        }
        // Белая вспышка поверх превью с прозрачностью flashAlpha.
        if (flashAlpha > 0f) {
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
            // Expanding from End keeps the dot fixed at the right edge while the label grows
            // leftward.
            AnimatedVisibility(
                visible = recording,
                enter = fadeIn(tween(250)) +
                    expandHorizontally(tween(250), expandFrom = Alignment.End),
                exit = fadeOut(tween(150)) +
                    shrinkHorizontally(tween(200), shrinkTowards = Alignment.End),
            ) {
                elapsedText(label = elapsedLabel)
            }
            // The dot is drawn whether or not recording is set; only the elapsed label depends on
            // recording.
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
            // null, so stepProgress must accept a null step.
            stepProgress(currentStep = currentStep, stepsDone = stepsDone)
        }
    }
}
