package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тариф в вариантах подписки. */
@Serializable
data class OptionsTierDto(
    val name: String,
    val techUnlimited: Boolean = false,
)
