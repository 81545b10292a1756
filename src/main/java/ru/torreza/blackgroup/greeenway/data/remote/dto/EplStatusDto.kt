package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Состояние ЭПЛ: готов ли документ и его ревизия. */
@Serializable
data class EplStatusDto(
    val ready: Boolean = false,
    val revision: String? = null,
)
