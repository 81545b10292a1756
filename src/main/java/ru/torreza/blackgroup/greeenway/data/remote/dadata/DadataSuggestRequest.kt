package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса подсказок DaData.
 */
@Serializable
data class DadataSuggestRequest(
    val query: String,
    val count: Int = 6,
    @SerialName("locations_boost") val locationsBoost: List<DadataBoost>? = null,
)
