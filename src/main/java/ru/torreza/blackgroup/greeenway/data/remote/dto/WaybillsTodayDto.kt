package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Дневной счётчик путевых листов: [resetAt] — момент сброса (ISO). */
@Serializable
data class WaybillsTodayDto(
    val resetAt: String? = null,
)
