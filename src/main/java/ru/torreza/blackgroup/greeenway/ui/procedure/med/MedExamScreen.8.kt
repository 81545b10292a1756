package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.torreza.blackgroup.greeenway.core.logging.AppLog

/**
 * Подшаг экрана: заголовок крупным, подсказка мягким тоном. Строки выезжают
 * снизу-вверх по каскаду [enterRise] (320 мс).
 */
@Composable
private fun StageHeader(title: String, hint: String) {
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
    val colors = MaterialTheme.colorScheme
    // Выполнимая кнопка — сплошная «живая» краска; недоступная — спокойная
    // серая. Плавно, через цвета, а не мигая.
    val container by animateColorAsState(
        if (enabled) colors.primary else colors.onSurface.copy(alpha = 0.12f),
        tween(250), label = "medButtonContainer"
    )
    val content by animateColorAsState(
        if (enabled) colors.onPrimary else colors.onSurface.copy(alpha = 0.38f),
        tween(250), label = "medButtonContent"
    )
    // Заливка от левого края — только пока кнопка недоступна и прогресс не дошёл до конца.
    val glow = colors.primary.copy(alpha = 0.22f)
    // The disabled colours reuse the animated values, so a change in enabled fades instead of
    // jumping.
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
                drawContent()
                // lockProgress is read in the draw phase, so its changes only redraw the button
                // and do not recompose it.
                val progress = lockProgress()
                if (!enabled && progress < 1f) {
                    // The fill covers progress times the width, so 0.4 on a 300 px button gives
                    // 120 px. It is clipped to the round shape set earlier in the chain.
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
    val progress = remember { Animatable(0f) }
    // The Unit key runs the effect once per entry, and the remembered Animatable stops
    // recomposition from restarting it.
    LaunchedEffect(Unit) {
        // The delay grows by 70 ms per step: order 0 starts at 120 ms and order 1 at 190 ms, so
        // the hint rises after the title.
        delay(120L + order * 70L)
        progress.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
    }
    return graphicsLayer {
        alpha = progress.value
        // The offset goes from 14.dp to 0, so at progress 0.5 it is 7.dp.
        translationY = (1f - progress.value) * StageRise.toPx()
    }
}
