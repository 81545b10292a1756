package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Доступные прицепы и их допустимое число. */
@Serializable
data class TrailersDto(
    val items: List<TrailerOptionDto> = emptyList(),
    val max: Int = 0,
)
