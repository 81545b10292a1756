/*
 * Compose effect cleanup that clears the keep-screen-on flag of the given view when disposed.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
