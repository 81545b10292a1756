package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Публичная проверка путевого листа. */
@Serializable
data class PublicCheckDto(
    val url: String? = null,
)
