// Stand-in for MapLibre (its renderer is native and cannot load under Robolectric): only the members the app
// calls (ui/main/prto/AddressMapScreen.kt). Nothing is initialised or fetched.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = instance
    }
}
