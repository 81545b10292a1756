package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.ui.procedure.SuccessCheckmark

/**
 * Draws the body for one stage, top-aligned and centred. level is read only by the COMPLAINTS
 * stage, where it drives the equalizer.
 */
@Composable
private fun StageBody(stage: MedStage, level: Float) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every MedStage needs a branch here. Adding a stage without one stops this when from
        // compiling.
        when (stage) {
            MedStage.COMPLAINTS -> {
                StageHeader(
                    "Жалобы имеются? 🧑‍⚕️",
                    "Проговорите голосом, есть ли у вас жалобы на самочувствие. "
                        + "Всё хорошо? Так и скажите!",
                )
                Spacer(Modifier.height(28.dp))
                VoiceEqualizer(
                    amplitude = level,
                    modifier = Modifier.enterRise(2).fillMaxWidth().height(64.dp),
                )
            }
            // The three capture stages share one layout. Only their title and hint differ, and
            // both come from captureStages.
            MedStage.ALCOTESTER,
            MedStage.TONOMETER,
            MedStage.THERMOMETER,
            -> {
                // getValue throws NoSuchElementException when the stage has no entry, so
                // captureStages must hold one for each of these three stages.
                val c = captureStages.getValue(stage)
                StageHeader(c.title, c.hint)
            }
            MedStage.READY -> {
                Spacer(Modifier.height(28.dp))
                Row(
                    modifier = Modifier.enterRise(0),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SuccessCheckmark(size = 26.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Связь с медиком установлена!",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "При начале осмотра активируется запись с камеры. "
                        + "Подготовьте оборудование.",
                    modifier = Modifier.enterRise(1),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
            }
            MedStage.CONNECTING -> {
                Spacer(Modifier.height(12.dp))
                ConnectingPulse(modifier = Modifier.enterRise(0))
                Spacer(Modifier.height(10.dp))
                ConnectingLabel(modifier = Modifier.enterRise(1))
            }
            // FINISHING has no body and leaves the column empty. The branch exists so the when
            // still covers every stage.
            MedStage.FINISHING -> Unit
        }
    }
}
