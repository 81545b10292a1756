/*
 * Holds one waybill as a serializable record with its status, sequence number, timestamps kept as
 * plain strings, and nested vehicle, exam, photo-control, trip, return and purchase objects.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only id, status and createdAt lack defaults, so decoding fails when any of them is absent, while
 * every other field may be missing and then becomes null.
 */
@Serializable
data class WaybillDto(
    val id: String,
    val status: String,
    val seqNumber: Int? = null,
    val vehicle: WaybillVehicleDto? = null,
    val med: ExamRefDto? = null,
    val tech: ExamRefDto? = null,
    val photoControl: PhotoControlRefDto? = null,
    val formedAt: String? = null,
    val expiresAt: String? = null,
    val closedAt: String? = null,
    val closeReason: String? = null,
    val closeCause: String? = null,
    val createdAt: String,
    val epl: EplStatusDto? = null,
    val medOveragePrice: String? = null,
    val trip: WaybillTripDto? = null,
    val returnData: ReturnDataDto? = null,
    val purchase: WaybillPurchaseDto? = null,
)
