/*
 * Serializable address suggestion result; absent fields decode as unavailable with no suggestions.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrtoAddressSuggestionsDto(
    val available: Boolean = false,
    val suggestions: List<PrtoAddressDto> = emptyList()
)
