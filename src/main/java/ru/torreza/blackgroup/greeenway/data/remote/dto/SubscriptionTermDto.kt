/*
 * Describes one subscription term for kotlinx.serialization: a day count with price strings and
 * totals.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only days and price must be present when decoding; missing fields take their declared defaults.
 */
@Serializable
data class SubscriptionTermDto(
    val days: Int,
    val price: String,
    val priceBase: String? = null,
    val discount: String? = null,
    val pricePerDay: String? = null,
    val medTotal: Int = 0,
    val techTotal: Int = 0,
    val autoRenewAvailable: Boolean = false
)
