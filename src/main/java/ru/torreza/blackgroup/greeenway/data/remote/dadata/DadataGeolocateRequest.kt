package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело обратного геокодирования DaData: точка и радиус поиска в метрах. */
@Serializable
data class DadataGeolocateRequest(
    val lat: Double,
    val lon: Double,
    @SerialName("radius_meters") val radiusMeters: Int,
    val count: Int? = null,
)
