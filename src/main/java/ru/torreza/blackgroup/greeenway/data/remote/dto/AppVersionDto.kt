package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Версия приложения, доступная для установки. */
@Serializable
data class AppVersionDto(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String? = null,
    val notes: String? = null,
)
