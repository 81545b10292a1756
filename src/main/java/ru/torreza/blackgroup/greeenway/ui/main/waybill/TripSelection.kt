package ru.torreza.blackgroup.greeenway.ui.main.waybill

import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest

/** Рейсовые параметры для запроса на выдачу ПЛ. */
data class TripSelection(
    val transportKind: String?,
    val messageKind: String?,
    val trailerIds: List<String>,
    val trip: Map<String, String>,
    val multiDay: Boolean,
) {
    /** Тело запроса: значения trip обрезаются, пустые отбрасываются; пустые коллекции и false — в null. */
    fun toRequest(
        acceptMedOverage: Boolean? = null,
        oneTimeAccept: Boolean? = null,
    ): InitiateWaybillRequest = InitiateWaybillRequest(
        acceptMedOverage = acceptMedOverage,
        transportKind = transportKind,
        messageKind = messageKind,
        trailerIds = trailerIds.ifEmpty { null },
        trip = trip.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }.ifEmpty { null },
        multiDay = if (multiDay) true else null,
        oneTimeAccept = oneTimeAccept,
    )
}
