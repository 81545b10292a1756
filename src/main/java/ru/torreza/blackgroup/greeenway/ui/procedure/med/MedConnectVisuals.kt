/*
 * Draws the Compose visuals for a medic-connection step: a darkening overlay that asks the user to
 * get ready, a pulsing medical emblem, and a two-line waiting caption. In PrepareOverlay, a
 * looping breath scale and a focus fraction that animates between 0 and 1 drive the backdrop, a
 * fade-out of the bottom caption, and a new line that rises toward the center. FaceFrameIcon draws
 * its outline on a Canvas, with every size taken as a fraction of the canvas width.
 * ConnectingPulse and ConnectingLabel keep no state between them and depend only on the theme and
 * on what they are passed.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp

/**
 * Затемняющий оверлей: снизу — «пульсирующая» рамка лица и подпись «Приготовьтесь!».
 * При [focusing] фон дополнительно темнеет, исходная подпись скрывается,
 * а строка «Держите лицо в кадре» поднимается к центру.
 *
 * @param focusing режим фокусировки: показывает подпись «Держите лицо в кадре».
 */
@Composable
fun PrepareOverlay(
    focusing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Пульсация рамки лица: плавно расширяется/сжимается.
    val transition = rememberInfiniteTransition(label = "prepareBreath")
    // Breath runs from 0.94 to 1 over 1400 ms and back again because the repeat mode is Reverse,
    // so one full shrink-and-grow cycle lasts 2800 ms.
    val breath by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "prepareScale",
    )

    // Плавное появление строки «Держите лицо в кадре» (0 → 1) и затемнения фона.
    val focus by animateFloatAsState(
        targetValue = if (focusing) 1f else 0f,
        animationSpec = tween(700, easing = FastOutSlowInEasing),
        label = "prepareFocus",
    )

    // Two backgrounds are stacked. The gradient stays transparent over the top 45% of the height
    // and reaches 72% black at the bottom. The flat black layer has alpha 0.55 * focus, so it is
    // invisible at focus 0 and adds 55% black when focusing is complete.
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.45f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.72f),
                )
            )
            .background(Color.Black.copy(alpha = 0.55f * focus)),
    ) {
        // The column's alpha falls twice as fast as focus rises: at focus 0.25 it is 0.5, and from
        // focus 0.5 onward it is 0. The old caption is therefore gone before the new line is fully
        // visible.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 22.dp)
                // По мере прихода «Держите лицо» исходная подпись плавно скрывается.
                .graphicsLayer { alpha = 1f - (2f * focus).coerceAtMost(1f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The breathing scale is applied in graphicsLayer, so it only changes how the icon is
            // drawn, not its measured size, and the text below it does not move.
            FaceFrameIcon(
                size = 52.dp,
                modifier = Modifier.graphicsLayer { scaleX = breath; scaleY = breath },
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Приготовьтесь!",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Мы хотим чётко видеть вас в кадре",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }

        // «Держите лицо» плавно проявляется, поднимаясь от положения исходной подписи к центру.
        if (focus > 0f) {
            // This text exists only while focus is above 0, which includes the 700 ms fade-out
            // after focusing turns off. verticalBias goes from 0.86, near the bottom caption, to
            // 0, the center; at focus 0.5 it is 0.43.
            Text(
                text = "Держите лицо в кадре",
                modifier = Modifier
                    .align(
                        BiasAlignment(
                            horizontalBias = 0f,
                            verticalBias = lerp(0.86f, 0f, focus),
                        )
                    )
                    .padding(horizontal = 20.dp)
                    .graphicsLayer {
                        alpha = focus
                        // The scale grows from 0.9 to 1.25 as focus goes from 0 to 1; at focus 0.5
                        // it is 1.075.
                        val s = lerp(0.9f, 1.25f, focus)
                        scaleX = s; scaleY = s
                    },
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Рамка лица (скобки, голова и плечи), без фоновой подложки. */
@Composable
private fun FaceFrameIcon(size: Dp, modifier: Modifier = Modifier, color: Color = Color.White) {
    // The canvas is square because of size(size), so the width s also serves as the height for all
    // the geometry below.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.width
        val stroke = Stroke(width = s * 0.06f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val c = s * 0.26f
        // p is half the stroke width and insets every bracket so the stroke is not cut off at the
        // canvas edge. c is where each bracket arm ends. At 52 dp the stroke is 3.12 dp, p is 1.56
        // dp and c is 13.52 dp.
        val p = stroke.width / 2f

        // Скобки по углам (каждый угол — две перпендикулярные полки).
        val brackets = Path().apply {
            // Each corner starts with its own moveTo, making a separate L-shaped subpath, so no
            // stroke joins one corner to the next.
            moveTo(p, c); lineTo(p, p); lineTo(c, p)            // верх-лево
            moveTo(s - c, p); lineTo(s - p, p); lineTo(s - p, c) // верх-право
            moveTo(s - p, s - c); lineTo(s - p, s - p); lineTo(s - c, s - p) // низ-право
            moveTo(c, s - p); lineTo(p, s - p); lineTo(p, s - c) // низ-лево
        }
        // All four brackets share one Path and are stroked in a single drawPath call with round
        // caps and joins.
        drawPath(brackets, color, style = stroke)

        // Голова по центру.
        drawCircle(color, radius = s * 0.14f, center = Offset(s / 2f, s * 0.4f), style = stroke)

        // Дуга плеч под головой.
        drawArc(
            color = color,
            startAngle = 200f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(s * 0.27f, s * 0.62f),
            size = Size(s * 0.46f, s * 0.4f),
            style = stroke,
        )
    }
}

/**
 * «Подключаем медика…» — пульсирующий индикатор (медицинская иконка в кругу с расходящимися
 * волнами).
 */
@Composable
fun ConnectingPulse(modifier: Modifier = Modifier, size: Dp = 112.dp) {
    val accent = MaterialTheme.colorScheme.primary
    val transition = rememberInfiniteTransition(label = "medicPulse")
    // Phase rises linearly from 0 to 1 over 2400 ms and then starts again from 0, because the
    // repeat mode stays at its default of Restart.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "medicPulsePhase",
    )
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            // base is half the smaller side, so the outermost ring touches the box edge. core
            // equals the radius of the filled circle, which is size * 0.42 across, so rings start
            // at that circle's rim.
            val base = this.size.minDimension / 2f
            val core = base * 0.42f
            val waves = 3
            for (i in 0 until waves) {
                // The three waves are spaced a third of a cycle apart. At phase 0.5, p is 0.5,
                // 0.833 and 0.167. Each ring's radius moves from core to base while its alpha
                // falls from 0.45 to 0, so a ring is invisible at the moment it wraps back to the
                // core.
                val p = (phase + i / waves.toFloat()) % 1f
                drawCircle(
                    color = accent.copy(alpha = (1f - p) * 0.45f),
                    radius = core + (base - core) * p,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        // This filled circle is drawn after the Canvas, so it covers the inner part of the rings
        // and sits behind the icon.
        Box(
            modifier = Modifier
                .size(size * 0.42f)
                .background(accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Rounded.MedicalServices,
                contentDescription = null,
                modifier = Modifier.size(size * 0.2f),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/**
 * Shows two centered lines of waiting text in theme colors. The column fills the full width so
 * that centered alignment works relative to the parent rather than to the text's own width.
 */
@Composable
fun ConnectingLabel(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses onBackground for the heading and onSurfaceVariant for the subtitle, so the pair
        // follows the active color scheme.
        Text(
            text = "Медик подключается",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Ожидайте, это займёт немного времени",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}
