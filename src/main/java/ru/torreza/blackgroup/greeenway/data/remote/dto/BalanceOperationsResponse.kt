package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Страница операций по балансу; [nextCursor] нет — страниц больше нет. */
@Serializable
data class BalanceOperationsResponse(
    val items: List<BalanceOperationDto> = emptyList(),
    val nextCursor: String? = null,
    /** Баланс кошелька на момент ответа. */
    val balance: String? = null,
)
