package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Принятый фотоконтроль; приложение ответ не читает. */
@Serializable
data class PhotoControlSubmitResponse(
    val id: String? = null,
    val status: String? = null,
)
