package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Данные рейса. Все поля опциональны и имеют значения по умолчанию. */
@Serializable
data class WaybillTripDto(
    val productType: String? = null,
    val transportKind: String? = null,
    val messageKind: String? = null,
    val purpose: String? = null,
    val route: String? = null,
    val from: String? = null,
    val to: String? = null,
    val orderNumber: String? = null,
    val multiDayDays: Int? = null,
    val trailers: List<TripTrailerDto> = emptyList(),
)
