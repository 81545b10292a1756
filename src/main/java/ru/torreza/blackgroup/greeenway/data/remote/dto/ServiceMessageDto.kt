package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Служебное сообщение, требующее подтверждения. */
@Serializable
data class ServiceMessageDto(
    val id: String,
    val title: String = "",
    val body: String = "",
)
