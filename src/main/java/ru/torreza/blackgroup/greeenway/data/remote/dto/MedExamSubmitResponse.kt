package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Принятый медосмотр; приложение ответ не читает. */
@Serializable
data class MedExamSubmitResponse(
    val id: String? = null,
    val status: String? = null,
)
