package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Назначенное, но ещё не вступившее в силу окно ПРТО ("HH:mm"). */
@Serializable
data class PrtoPendingWindowDto(
    val start: String,
    val end: String,
)
