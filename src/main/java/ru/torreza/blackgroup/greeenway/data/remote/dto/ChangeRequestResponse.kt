package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Созданная заявка на изменение данных. */
@Serializable
data class ChangeRequestResponse(
    val id: String? = null,
    val status: String? = null,
)
