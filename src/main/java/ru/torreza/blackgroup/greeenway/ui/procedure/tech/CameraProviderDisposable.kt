/*
 * Compose effect cleanup that unbinds every camera use case from the provider held in shared
 * state.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

class CameraProviderDisposable(private val cameraProvider: androidx.compose.runtime.MutableState<ProcessCameraProvider?>) : DisposableEffectResult {
    /**
     * A provider that is still null leaves nothing to unbind.
     */
    override fun dispose() { cameraProvider.value?.unbindAll() }
}
