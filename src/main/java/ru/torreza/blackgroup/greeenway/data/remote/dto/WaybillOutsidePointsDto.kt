package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Разрешено ли открывать путевой лист вне медпунктов. */
@Serializable
data class WaybillOutsidePointsDto(
    val allowed: Boolean = false,
)
