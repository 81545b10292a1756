package ru.torreza.blackgroup.greeenway.core.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Замер местоположения: координаты, радиус точности (м) и признак приблизительной позиции. */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val approximate: Boolean,
)

/** Позиция устройства без подробностей замера. */
data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
)

/** Расстояние по поверхности Земли до точки, в метрах (формула гаверсинусов). */
fun DeviceLocation.distanceTo(latitude: Double, longitude: Double): Double {
    val dLat = Math.toRadians(latitude - this.latitude)
    val dLon = Math.toRadians(longitude - this.longitude)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(this.latitude)) * cos(Math.toRadians(latitude)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

private const val EARTH_RADIUS_M = 6_371_008.8
