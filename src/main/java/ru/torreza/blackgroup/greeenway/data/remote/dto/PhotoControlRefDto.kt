package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Ссылка на фотоконтроль; принят, когда есть [submittedAt]. */
@Serializable
data class PhotoControlRefDto(
    val id: String,
    val submittedAt: String? = null,
)
