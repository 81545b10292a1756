/*
 * Serializable subscription purchase request with an optional tier id and an optional day count,
 * both null by default.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseSubscriptionRequest(
    val tierId: String? = null,
    val days: Int? = null
)
