package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Итог приёма пакета геоточек. */
@Serializable
data class GeoPointsResponse(
    val accepted: Int = 0,
    val duplicates: Int = 0,
)
