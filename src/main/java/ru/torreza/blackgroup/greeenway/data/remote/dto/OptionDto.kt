package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Вариант выбора: значение и подпись. */
@Serializable
data class OptionDto(
    val value: String,
    val label: String,
)
