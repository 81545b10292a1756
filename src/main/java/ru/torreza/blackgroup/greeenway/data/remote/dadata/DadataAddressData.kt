/*
 * Holds address fields decoded from JSON, all nullable with null defaults so missing keys still
 * decode.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coordinates are kept as strings, so numeric use needs parsing first.
 */
@Serializable
data class DadataAddressData(
    @SerialName("geo_lat") val geoLat: String? = null,
    @SerialName("geo_lon") val geoLon: String? = null,
    @SerialName("qc_geo") val qcGeo: String? = null,
    @SerialName("house") val house: String? = null,
    @SerialName("city_kladr_id") val cityKladrId: String? = null
)
