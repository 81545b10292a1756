package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Держит результат проверки на экране 250 мс, затем переходит к следующему этапу.
 */
internal suspend fun awaitAndAdvance(
    capturing: MutableState<Boolean>,
    stageCheckVisible: MutableState<Boolean>,
    frozenBitmap: MutableState<Bitmap?>,
    stage: MutableState<MedStage>,
) {
    // Keeps the check result visible before advanceAfterCheck switches the stage.
    delay(250L)
    advanceAfterCheck(capturing, stageCheckVisible, frozenBitmap, stage)
}
