// Stand-in for MapLibre (its renderer is native and cannot load under Robolectric): the point type the app uses
// (ui/main/prto/AddressMapScreen.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
