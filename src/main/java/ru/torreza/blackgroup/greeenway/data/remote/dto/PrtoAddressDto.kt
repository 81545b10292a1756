/*
 * Serializable address whose text is required, while latitude and longitude stay null when
 * omitted.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrtoAddressDto(
    val text: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
