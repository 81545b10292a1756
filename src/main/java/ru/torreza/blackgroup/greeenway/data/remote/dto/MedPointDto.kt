package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Медпункт: центр и радиус зоны (м; нет — 200 м). */
@Serializable
data class MedPointDto(
    val latitude: Double,
    val longitude: Double,
    val radiusM: Double? = null,
    val id: String? = null,
    val name: String? = null,
    val address: String? = null,
)
