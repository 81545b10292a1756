/*
 * Serializable request body carrying an optional time window and an optional address, each
 * defaulting to null.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrtoWindowRequest(
    val window: PrtoTimeRangeDto? = null,
    val address: PrtoAddressDto? = null
)
