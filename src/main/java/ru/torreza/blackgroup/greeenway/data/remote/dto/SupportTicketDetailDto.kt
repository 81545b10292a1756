package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Обращение в поддержку с перепиской. */
@Serializable
data class SupportTicketDetailDto(
    val id: String,
    val status: String? = null,
    val subject: String? = null,
    val themeIds: List<String> = emptyList(),
    val updatedAt: String? = null,
    val messages: List<SupportMessageDto> = emptyList(),
)

/** Сообщение обращения; [author] "driver" — сам водитель, иначе сотрудник поддержки. */
@Serializable
data class SupportMessageDto(
    val id: String,
    val author: String? = null,
    val body: String = "",
    val createdAt: String? = null,
    val attachments: List<SupportAttachmentDto> = emptyList(),
)

/** Вложение сообщения: снимок или файл журнала. */
@Serializable
data class SupportAttachmentDto(
    val id: String,
    val name: String = "",
    val contentType: String? = null,
    val size: Long = 0,
)
