package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Операция по балансу: сумма строкой и время (ISO). */
@Serializable
data class BalanceOperationDto(
    val id: String,
    val amount: String,
    val createdAt: String,
    val title: String? = null,
)
