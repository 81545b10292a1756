/*
 * Immutable map coordinate paired with the camera zoom to show it at.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

/**
 * An omitted zoom becomes HOUSE_ZOOM, while retry replays the stored zoom for the zoom gate.
 */
data class MapPoint(val latitude: Double, val longitude: Double, val zoom: Double = MapDefaults.HOUSE_ZOOM)
