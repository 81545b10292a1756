package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Правила ввода пробега. */
@Serializable
data class MileagePolicyDto(
    val maxMileage: Int,
    val currentMileage: Int? = null,
    val allowDecrease: Boolean = false,
)
