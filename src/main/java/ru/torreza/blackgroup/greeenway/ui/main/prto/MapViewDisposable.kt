/*
 * DisposableEffect cleanup that unregisters the lifecycle observer first and then shuts mapView
 * down.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Pause, stop, then destroy follows the order in which MapView expects its lifecycle calls
        // before release.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
