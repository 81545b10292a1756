package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Прицеп, доступный для выбора. */
@Serializable
data class TrailerOptionDto(
    val id: String,
    val brand: String? = null,
    val model: String? = null,
    val licensePlate: String? = null,
)
