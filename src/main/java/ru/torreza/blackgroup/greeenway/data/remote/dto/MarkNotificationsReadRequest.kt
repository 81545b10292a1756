package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Отметка прочитанными: [ids] null — все непрочитанные. */
@Serializable
data class MarkNotificationsReadRequest(
    val ids: List<String>? = null,
)
