/*
 * Compose effect cleanup that does nothing when disposed.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import androidx.compose.runtime.DisposableEffectResult

class LandscapeImmersiveNoOpDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
