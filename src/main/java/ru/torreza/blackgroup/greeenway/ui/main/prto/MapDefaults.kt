package ru.torreza.blackgroup.greeenway.ui.main.prto

/** Centre of Moscow — a neutral start point when we have no saved address and no location. */
object MapDefaults {
    /**
     * Zoom 10.0 is below MIN_ADDRESS_ZOOM, so this start shows ZoomIn.
     */
    val FALLBACK = MapPoint(latitude = 55.7558, longitude = 37.6173, zoom = 10.0)

    /** Below this camera zoom we don't reverse-geocode. */
    const val MIN_ADDRESS_ZOOM = 14.5

    /** Default zoom of a [MapPoint]. */
    const val HOUSE_ZOOM = 17.0
}
