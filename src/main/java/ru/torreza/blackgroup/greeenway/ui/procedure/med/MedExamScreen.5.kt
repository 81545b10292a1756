package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the camera frame's animated preparation overlay.
@Composable
private fun CameraFrameOverlay(
    showExamPreparationOverlay: Boolean
) {
    PrepareOverlay(
        showExamPreparationOverlay,
        Modifier.fillMaxSize()
    )
}

@Composable
private fun CameraFrameLabel(
    label: String
) {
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
    // A null active step falls back to 0, which highlights the first segment unless it is already
    // done.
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
        // With done at 4 or more, every segment is white. A current value outside 0..3 highlights
        // no segment.
        for (stepIndex in 0 until 4) {
            // The loop count is fixed at 4, so each segment keeps the same animation state across
            // recompositions. A color change fades over 350 ms instead of jumping.
            val stepColor by animateColorAsState(
                targetValue = when {
                    // The done check comes first, so a step that is both finished and current
                    // shows as finished. For example, done = 2 and current = 2 gives white, white,
                    // 0.50, 0.22.
                    stepIndex < done -> Color.White
                    stepIndex == current -> Color.White.copy(alpha = 0.50f)
                    else -> Color.White.copy(alpha = 0.22f)
                },
                animationSpec = tween(durationMillis = 350),
                label = "medStep$stepIndex"
            )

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
