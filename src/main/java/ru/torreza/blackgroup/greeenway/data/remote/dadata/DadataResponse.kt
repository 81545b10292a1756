package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.Serializable

/** Ответ DaData на подсказку и на обратное геокодирование. */
@Serializable
data class DadataResponse(
    val suggestions: List<DadataSuggestion> = emptyList(),
)
