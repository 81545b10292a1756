package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Обращение в поддержку в списке. */
@Serializable
data class SupportTicketDto(
    val id: String,
    val status: String? = null,
)
