package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Лимиты осмотров по подписке. */
@Serializable
data class SubscriptionLimitsDto(
    val medTotal: Int = 0,
    val techTotal: Int = 0,
    val medUsed: Int = 0,
    val techUsed: Int = 0,
)
