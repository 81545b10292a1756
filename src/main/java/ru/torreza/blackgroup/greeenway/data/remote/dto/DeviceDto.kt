package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Данные устройства, отправляемые при входе. */
@Serializable
data class DeviceDto(
    val deviceId: String,
    val deviceModel: String,
    val devicePlatform: String,
    val deviceVersion: String,
)
