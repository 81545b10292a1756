package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Геометка события; хранится и в локальной очереди. */
@Serializable
data class GeoPointDto(
    val id: String,
    val code: String,
    val capturedAt: String,
    val waybillId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Double? = null,
    val approximate: Boolean? = null,
    val noData: String? = null,
)
