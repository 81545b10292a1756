package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тело входа по телефону и PIN-коду. */
@Serializable
data class LoginRequest(
    val phone: String,
    val pin: String,
    val deviceInfo: DeviceDto,
)
