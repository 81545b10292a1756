// Stand-in for MapLibre (its renderer is native and cannot load under Robolectric): only the members the app
// calls (ui/main/prto/AddressMapScreen.kt, MapViewDisposable.kt). The view is one solid fill: no tiles, no
// style, nothing fetched. The camera moves as asked (a call, or a drag on the view) and reports
// move-started and idle, so the centre pin and reverse geocoding run.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.cos
import kotlin.math.pow

/** The reason a move started by a call reports (anything but a gesture). */
private const val REASON_PROGRAMMATIC = 3

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap()
    private var destroyed = false
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f

    init { setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8)) }

    // Nothing is rendered, so the lifecycle only matters for destroy.
    fun onCreate(@Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() { destroyed = true }

    /** Hands the map out on the main thread, later, unless the view is destroyed first. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    /** A one-finger drag pans the camera; it starts with REASON_API_GESTURE and ends idle when lifted. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> Unit
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) map.moveStarted(MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
                dragging = true
                map.scrollBy(event.x - lastX, event.y - lastY, resources.displayMetrics.density)
            }
            else -> if (dragging) { dragging = false; map.idle() }
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}

class MapLibreMap internal constructor() {
    val uiSettings = UiSettings()
    private var position = CameraPosition.Builder().build()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    /** Setting it moves the camera there at once. */
    var cameraPosition: CameraPosition
        get() = position
        set(value) = moveCamera(CameraUpdate(value))

    /** Nothing is drawn, so the move ends (idle) as soon as it starts. */
    fun moveCamera(update: CameraUpdate) {
        moveStarted(REASON_PROGRAMMATIC)
        position = update.position
        idle()
    }

    fun animateCamera(update: CameraUpdate, @Suppress("UNUSED_PARAMETER") durationMs: Int) = moveCamera(update)

    /** No style is loaded: nothing is fetched or drawn. */
    fun setStyle(@Suppress("UNUSED_PARAMETER") builder: Style.Builder) = Unit

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    internal fun moveStarted(reason: Int) = moveStartedListeners.toList().forEach { it.onCameraMoveStarted(reason) }

    internal fun idle() = idleListeners.toList().forEach { it.onCameraIdle() }

    /** Pans by a drag of (dx, dy) px: 256 dp span the world at zoom 0; latitude shrinks with its cosine. */
    internal fun scrollBy(dx: Float, dy: Float, density: Float) {
        val target = position.target ?: return
        val degrees = 360.0 / (256.0 * density * 2.0.pow(position.zoom))
        val latitude = target.latitude + dy * degrees * cos(Math.toRadians(target.latitude))
        position = CameraPosition(LatLng(latitude.coerceIn(-85.0, 85.0), target.longitude - dx * degrees), position.zoom)
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}

/** The switches are kept; the placeholder has no rotation, tilt, compass, logo or attribution to show. */
class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

class Style private constructor() {
    class Builder {
        fun fromUri(@Suppress("UNUSED_PARAMETER") uri: String) = this
    }
}
