package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Итог отметки прочитанными. */
@Serializable
data class MarkNotificationsReadResponse(
    val updated: Int = 0,
)
