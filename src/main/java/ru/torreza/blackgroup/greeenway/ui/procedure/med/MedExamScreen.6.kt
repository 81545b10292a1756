package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.torreza.blackgroup.greeenway.ui.procedure.SuccessCheckmark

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
            transitionSpec = { EnterTransition.None togetherWith fadeOut(tween(120)) },
            contentAlignment = Alignment.TopCenter,
            label = "medStageBody",
        ) { s ->
            if (s == null) {
                // A null target means the checkmark. Switching between null and a stage counts as
                // a content change, so the stage body fades out as the checkmark appears.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    SuccessCheckmark(
                        onFinished = onCheckFinished,
                    )
                }
            } else {
                StageBody(stage = s, level = level)
            }
        }

        // Действие стадии — кнопка внизу. На CONNECTING/FINISHING кнопки нет.
        val action: StageAction? = when (stage) {
            MedStage.CONNECTING, MedStage.FINISHING -> null
            MedStage.READY -> StageAction("Начать медицинский осмотр", onStart)
            MedStage.ALCOTESTER, MedStage.TONOMETER, MedStage.THERMOMETER -> {
                // getValue throws NoSuchElementException if captureStages has no entry for this
                // stage, so every capture stage needs one.
                val photoKind = captureStages.getValue(stage).photoKind
                // The photo kind is looked up while composing, so the click handler only passes on
                // a value it already has.
                StageAction("Сделать снимок") {
                    onCapture(photoKind)
                }
            }

            MedStage.COMPLAINTS -> StageAction("Продолжить", onFinishComplaints)
        }

        // Кнопка появляется с задержкой: fade + выезд снизу на половину своей высоты;
        // исчезает коротким fade.
        val enterAction = fadeIn(tween(320, delayMillis = 200)) +
                slideInVertically(
                    animationSpec = tween(320, delayMillis = 200, easing = FastOutSlowInEasing),
                    initialOffsetY = { it / 2 },
                )
        val exitAction = fadeOut(tween(120))

        // The button depends only on stage, not showCheck, so a capture button stays visible while
        // the checkmark plays.
        AnimatedVisibility(
            visible = action != null,
            enter = enterAction,
            exit = exitAction,
        ) {
            action?.animatedActionContent(actionEnabled, lockProgress)
        }
    }
}
