package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Окно ПРТО: начало и конец в формате "HH:mm". */
@Serializable
data class PrtoTimeRangeDto(
    val start: String,
    val end: String,
)
