package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тариф подписки (прежний каталог): срок в днях, цена (строка-сумма) и осмотры в пакете. */
@Serializable
data class SubscriptionTierDto(
    val id: String,
    val name: String,
    val days: Int? = null,
    val price: String? = null,
    val medTotal: Int = 0,
    val techTotal: Int = 0,
)
