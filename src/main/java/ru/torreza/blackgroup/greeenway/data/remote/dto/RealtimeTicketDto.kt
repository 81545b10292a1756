package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Билет на подключение к потоку событий. */
@Serializable
data class RealtimeTicketDto(
    val ticket: String? = null,
)
