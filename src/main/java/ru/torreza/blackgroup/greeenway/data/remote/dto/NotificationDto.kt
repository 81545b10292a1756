package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent from the JSON; a missing id, type, title or createdAt fails
 * decoding.
 */
@Serializable
data class NotificationDto(
    val id: String,
    val type: String,
    val title: String,
    val body: String = "",
    val requestId: String? = null,
    /** Уведомление уже прочитано. */
    val read: Boolean = false,
    val createdAt: String,
    val data: NotificationDataDto? = null,
) {
    /** Тихое уведомление: флаг silent из data, false при его отсутствии. */
    val silent: Boolean get() = data?.silent == true
}
