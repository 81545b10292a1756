/*
 * Holds one subscription record decoded by kotlinx.serialization, where only id, name and endAt
 * must be present.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Any field with a default may be absent from the input: both Boolean flags then become true, and
 * the other optional fields become null.
 */
@Serializable
data class SubscriptionDto(
    val id: String,
    val name: String,
    val kind: String? = null,
    val source: String? = null,
    val startAt: String? = null,
    val endAt: String,
    val pricePaid: String? = null,
    val discountTotal: String? = null,
    val limits: SubscriptionLimitsDto? = null,
    val replaceAllowed: Boolean = true,
    val termDays: Int? = null,
    val autoRenewAvailable: Boolean = true
)
