package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Тема обращения в поддержку. */
@Serializable
data class SupportThemeDto(
    val id: String,
    val title: String,
)
