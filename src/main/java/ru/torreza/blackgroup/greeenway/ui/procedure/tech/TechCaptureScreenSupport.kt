package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import kotlinx.coroutines.delay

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
    justCaptured.value = false
    // Using >= also finishes when the index is past the end; with empty steps, lastIndex is -1, so
    // it finishes at once.
    if (stepIndex.intValue >= steps.lastIndex) {
        onFinished()
    } else {
        stepIndex.intValue++
    }
}
