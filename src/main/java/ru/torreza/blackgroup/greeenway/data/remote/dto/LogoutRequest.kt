package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тело выхода: refresh-токен отзываемой сессии. */
@Serializable
data class LogoutRequest(
    val refreshToken: String,
)
