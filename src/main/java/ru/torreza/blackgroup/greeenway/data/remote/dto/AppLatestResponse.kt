package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Последняя версия приложения: [latest] нет — обновлять нечего. */
@Serializable
data class AppLatestResponse(
    val latest: AppVersionDto? = null,
    val required: Boolean = false,
)
