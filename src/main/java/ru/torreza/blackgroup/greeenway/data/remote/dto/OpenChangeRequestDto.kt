package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Открытая заявка на изменение данных. */
@Serializable
data class OpenChangeRequestDto(
    val targetType: String? = null,
)
