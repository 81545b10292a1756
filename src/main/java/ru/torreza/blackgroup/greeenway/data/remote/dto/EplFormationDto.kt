package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Выписка ЭПЛ в парке. */
@Serializable
data class EplFormationDto(
    val enabled: Boolean = true,
)
