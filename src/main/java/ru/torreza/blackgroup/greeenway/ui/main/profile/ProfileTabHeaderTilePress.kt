/*
 * Runs rampJob in scope only while a press lasts and devEnabled is true.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import android.os.Vibrator
import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.handleHeaderTilePress(
    devEnabled: Boolean,
    scope: CoroutineScope,
    vibrator: Vibrator?,
    onOpenDev: () -> Unit,
) {
    if (!devEnabled) return
    val job = scope.launch { rampJob(vibrator, onOpenDev) }
    tryAwaitRelease()
    // Releasing before rampJob's 1.5 s of delays finish cancels it, so onOpenDev never runs.
    job.cancel()
    vibrator?.cancel()
}
