package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тариф подписки (прежний каталог). */
@Serializable
data class SubscriptionTierDto(
    val id: String,
    val name: String,
)
