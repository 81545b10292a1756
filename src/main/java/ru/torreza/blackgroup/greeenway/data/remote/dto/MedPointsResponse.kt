package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Медпункты. */
@Serializable
data class MedPointsResponse(
    val points: List<MedPointDto> = emptyList(),
)
