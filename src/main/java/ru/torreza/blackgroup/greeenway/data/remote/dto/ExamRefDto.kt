package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Ссылка на осмотр; status "draft" — ещё не отправлен. */
@Serializable
data class ExamRefDto(
    val id: String,
    val status: String,
)
