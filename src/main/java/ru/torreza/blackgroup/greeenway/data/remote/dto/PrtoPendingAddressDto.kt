package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Назначенный, но ещё не вступивший в силу адрес ПРТО. */
@Serializable
data class PrtoPendingAddressDto(
    val text: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
