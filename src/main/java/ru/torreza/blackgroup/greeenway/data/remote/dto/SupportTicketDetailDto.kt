package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Обращение в поддержку с перепиской. */
@Serializable
data class SupportTicketDetailDto(
    val id: String,
    val status: String? = null,
)
