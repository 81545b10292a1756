package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Токены сессии после входа или обновления. */
@Serializable
data class AuthTokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val refreshExpiresAt: String? = null,
)
