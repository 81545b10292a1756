/*
 * Holds waybill options decoded with kotlinx.serialization; every property has a default, so a
 * payload lacking any key still decodes with empty lists, false or null.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Without this annotation no serializer would be generated, and decoding this class would fail.
 */
@Serializable
data class WaybillOptionsDto(
    val productType: String? = null,
    val needsTripParams: Boolean = false,
    val transportKinds: List<OptionDto> = emptyList(),
    val fixedTransportKind: OptionDto? = null,
    val messageKinds: List<MessageKindDto> = emptyList(),
    val extraFields: List<ExtraFieldDto> = emptyList(),
    val multiDay: MultiDayDto? = null,
    val trailers: TrailersDto? = null,
    val tachographBlock: TachographBlockDto? = null,
)
