package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Перевозчик ТС: название, ИНН и разрешение ФГИС. */
@Serializable
data class CarrierDto(
    val name: String? = null,
    val inn: String? = null,
    val permitNumber: String? = null,
    val permitValidUntil: String? = null,
)
