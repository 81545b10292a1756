package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.Serializable

/** Одна подсказка DaData. [data] может отсутствовать. */
@Serializable
data class DadataSuggestion(
    val value: String,
    val data: DadataAddressData? = null,
)
