package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Страница ленты оповещений. */
@Serializable
data class NotificationsResponse(
    val items: List<NotificationDto> = emptyList(),
)
