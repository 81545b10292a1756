// Stand-in for MapLibre (its renderer is native and cannot load under Robolectric): the camera types the app
// uses (ui/main/prto/AddressMapScreen.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition internal constructor(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** Where a move takes the camera. */
class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(CameraPosition(latLng, zoom))
}
