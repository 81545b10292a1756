package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Перевозчик ТС: разрешение ФГИС. */
@Serializable
data class CarrierDto(
    val permitNumber: String? = null,
    val permitValidUntil: String? = null,
)
