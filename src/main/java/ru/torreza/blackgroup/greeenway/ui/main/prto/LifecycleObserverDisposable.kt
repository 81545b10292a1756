/*
 * DisposableEffect cleanup that detaches observer from lifecycleOwner's lifecycle, so it stops
 * getting events once the effect is disposed or its keys change.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
