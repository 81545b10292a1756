package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Доступ к истории путевых листов. */
@Serializable
data class WaybillHistoryAccessDto(
    val enabled: Boolean = false,
)
