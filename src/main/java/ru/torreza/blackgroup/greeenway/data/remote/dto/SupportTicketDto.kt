package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Обращение в поддержку в списке: темы одной строкой и последнее сообщение. */
@Serializable
data class SupportTicketDto(
    val id: String,
    val status: String? = null,
    val subject: String? = null,
    val updatedAt: String? = null,
    val lastMessage: String? = null,
)
