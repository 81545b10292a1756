package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Пакет геоточек. */
@Serializable
data class GeoPointsRequest(
    val points: List<GeoPointDto>,
)
