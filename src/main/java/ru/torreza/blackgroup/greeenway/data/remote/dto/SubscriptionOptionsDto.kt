/*
 * Serializable holder for an optional tier, a list of terms, a one-time price and balance text.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as null or an empty term list.
 */
@Serializable
data class SubscriptionOptionsDto(
    val tier: OptionsTierDto? = null,
    val terms: List<SubscriptionTermDto> = emptyList(),
    val oneTime: OneTimePriceDto? = null,
    val balance: String? = null,
)
