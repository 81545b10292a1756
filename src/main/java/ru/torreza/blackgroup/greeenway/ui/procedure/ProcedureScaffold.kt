/*
 * Shared Compose pieces for procedure steps. ProcedureScaffold draws the top bar and passes the
 * navigation-bar insets to its column content. ProcedureUploading and ProcedureError fill that
 * column with a centered status block, and the error screen adds a bottom button stack.
 * SuccessCheckmark plays a one-shot spring scale-in and then calls back. rememberUploadStalled
 * returns a flag suited to ProcedureUploading's stalled parameter: it turns true after
 * UPLOAD_STALL_MS with no progress change and resets when key changes.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Без нового прогресса дольше этого загрузка считается «зависшей». */
private const val UPLOAD_STALL_MS = 30_000L

/**
 * Экран шага процедуры: шапка с заголовком, «назад» слева и «закрыть» справа (если заданы),
 * ниже — колонка содержимого; в неё передаются отступы навигационной панели.
 */
@Composable
fun ProcedureScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    content: @Composable ColumnScope.(PaddingValues) -> Unit,
) {
    // Status-bar padding is applied here so the top bar sits below the status bar. The bottom
    // inset is not applied here and is left to the content.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()
    ) {
        // Fixed 56 dp top bar. The title has weight 1f, so it fills whatever width the optional
        // buttons leave.
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back button is composed only when onBack is given, so without it the title
            // starts at the left edge.
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
            Text(
                title, Modifier.weight(1f).padding(horizontal = 12.dp), fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground,
            )
            if (onClose != null) IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, "Закрыть") }
        }
        // The navigation-bar insets are passed as values rather than applied, so the content
        // decides whether they pad a list or a bottom button row.
        content(WindowInsets.navigationBars.asPaddingValues())
    }
}

/** Идёт отправка: прогресс (null — пока неизвестен), пояснение и подсказка, если загрузка застряла. */
@Composable
fun ProcedureUploading(progress: Float?, title: String, message: String, stalled: Boolean = false) {
    ProcedureScaffold(title) {
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null progress shows the indeterminate spinner. A value switches to the determinate
            // one, which reads the value through a lambda.
            if (progress == null) CircularProgressIndicator() else CircularProgressIndicator(progress = { progress })
            Text(message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (stalled) {
                Text(
                    "Загрузка идёт дольше обычного. Проверьте подключение к интернету.",
                    textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Отправка не удалась: текст ошибки, «Повторить» при [onRetry], «Пройти заново» при [onRestart]
 * (попытка сбрасывается), «Назад» — [onBack].
 */
@Composable
fun ProcedureError(message: String, onBack: () -> Unit, onRetry: (() -> Unit)? = null, onRestart: (() -> Unit)? = null) {
    // Only the back arrow is passed to the scaffold, so an error screen never shows a close
    // button.
    ProcedureScaffold("Не удалось отправить", onBack = onBack) {
        // weight(1f) makes this block take the free height, which pushes the button column to the
        // bottom of the screen.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.error)
            Text(message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onBackground)
        }
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Retry and restart buttons appear only when their callbacks are non-null. Back is
            // always shown and calls the same onBack as the top arrow.
            onRetry?.let { Button(onClick = it, Modifier.fillMaxWidth()) { Text("Повторить") } }
            onRestart?.let { Button(onClick = it, Modifier.fillMaxWidth()) { Text("Пройти заново") } }
            OutlinedButton(onClick = onBack, Modifier.fillMaxWidth()) { Text("Назад") }
        }
    }
}

/** Галочка успеха: проявляется один раз, затем вызывает [onFinished]. */
@Composable
fun SuccessCheckmark(onFinished: () -> Unit = {}, size: Dp = 72.dp) {
    // rememberUpdatedState lets the once-launched effect below call the latest onFinished, even if
    // the caller passes a new lambda on recomposition.
    val finished by rememberUpdatedState(onFinished)
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // A damping ratio of 0.55 is below 1, so the spring overshoots full size and settles back
        // at 1. finished() runs only after the animation ends; if the checkmark leaves composition
        // first, the coroutine is cancelled and the callback is skipped.
        scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessMediumLow))
        finished()
    }
    // Scale is applied in graphicsLayer, so each animation frame updates the layer without
    // recomposing the icon.
    Icon(
        Icons.Rounded.CheckCircle, "Готово",
        Modifier.size(size).graphicsLayer { scaleX = scale.value; scaleY = scale.value },
        tint = MaterialTheme.colorScheme.primary,
    )
}

/** true, если прогресс отправки не менялся [UPLOAD_STALL_MS]; новая попытка ([key]) сбрасывает отсчёт. */
@Composable
fun rememberUploadStalled(progress: Float?, key: Int): Boolean {
    // Keyed on key, so a new attempt starts from false even before the effect below runs.
    var stalled by remember(key) { mutableStateOf(false) }
    // The effect restarts on every change of progress or key and cancels the pending delay, so the
    // timer measures time since the last progress update. Example: progress 0.4 at 0 s and 0.5 at
    // 20 s means stalled turns true at 50 s if nothing else arrives.
    LaunchedEffect(progress, key) {
        stalled = false
        // Progress at 1 or above counts as finished and never flags a stall. A null progress still
        // times out after UPLOAD_STALL_MS.
        if (progress != null && progress >= 1f) return@LaunchedEffect
        delay(UPLOAD_STALL_MS)
        stalled = true
    }
    return stalled
}
