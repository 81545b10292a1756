/*
 * Decrements DialogPresence's open-dialog count when its effect is disposed.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.runtime.DisposableEffectResult

class DialogPresenceDisposable : DisposableEffectResult {
    override fun dispose() = DialogPresence.leave()
}
