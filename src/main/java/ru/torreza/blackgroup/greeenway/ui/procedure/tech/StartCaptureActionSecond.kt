package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Same call as StartCaptureAction, with the same three captured values passed to startCapture.
 */
private class StartCaptureActionSecond(
    private val photos: SnapshotStateMap<String, Uri>,
    private val context: Context,
    private val stage: androidx.compose.runtime.MutableState<TechStage>,
) : () -> Unit {
    override fun invoke() = startCapture(photos, context, stage)
}
