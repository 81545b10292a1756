package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тело обновления токенов. */
@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
