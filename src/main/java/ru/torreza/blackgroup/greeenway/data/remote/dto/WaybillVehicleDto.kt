package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** ТС в путевом листе. */
@Serializable
data class WaybillVehicleDto(
    val licensePlate: String? = null,
)
