package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Прицеп в данных рейса. */
@Serializable
data class TripTrailerDto(
    val id: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val licensePlate: String? = null,
)
