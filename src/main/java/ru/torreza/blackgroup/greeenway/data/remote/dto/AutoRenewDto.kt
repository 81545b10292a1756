package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Автопродление подписки: включено ли, последняя ошибка и срок попыток (ISO). */
@Serializable
data class AutoRenewDto(
    val enabled: Boolean = false,
    val lastFailure: String? = null,
    val retryUntil: String? = null,
)
