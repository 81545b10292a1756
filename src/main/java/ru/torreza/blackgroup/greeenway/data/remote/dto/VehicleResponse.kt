package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Текущее ТС водителя. */
@Serializable
data class VehicleResponse(
    val vehicle: VehicleDto? = null,
)
