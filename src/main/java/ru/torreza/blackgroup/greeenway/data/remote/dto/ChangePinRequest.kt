package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Смена PIN-кода. */
@Serializable
data class ChangePinRequest(
    val currentPin: String,
    val newPin: String,
)
