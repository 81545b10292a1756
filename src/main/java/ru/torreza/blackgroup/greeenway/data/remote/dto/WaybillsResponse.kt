package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** История путевых листов. */
@Serializable
data class WaybillsResponse(
    val items: List<WaybillDto> = emptyList(),
)
