package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Ответ пользователя в обращение. */
@Serializable
data class SendSupportMessageRequest(
    val body: String,
)
