package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Итог покупки подписки. */
@Serializable
data class PurchaseSubscriptionResponse(
    val subscription: SubscriptionDto? = null,
    val balance: String? = null,
    val autoRenew: AutoRenewDto? = null,
)
