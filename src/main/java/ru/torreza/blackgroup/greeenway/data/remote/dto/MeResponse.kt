/*
 * Describes the serialized shape of a response that pairs a required driver record with optional
 * related sections and two boolean flags.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only driver lacks a default, so decoding fails without it; any other absent field decodes as
 * null, an empty list or false.
 */
@Serializable
data class MeResponse(
    val driver: DriverDto,
    val branch: BranchDto? = null,
    val activeVehicle: VehicleDto? = null,
    val openChangeRequests: List<OpenChangeRequestDto> = emptyList(),
    val activeWaybill: WaybillDto? = null,
    val subscription: SubscriptionDto? = null,
    val eplFormation: EplFormationDto? = null,
    val waybillsToday: WaybillsTodayDto? = null,
    val waybillHistory: WaybillHistoryAccessDto? = null,
    val publicCheck: PublicCheckDto? = null,
    val autoRenew: AutoRenewDto? = null,
    val documentDeadlines: DocumentDeadlinesDto? = null,
    val prtoWindow: PrtoWindowDto? = null,
    val geoLog: GeoLogDto? = null,
    val mustChangePin: Boolean = false,
    val mustAcceptPolicy: Boolean = false,
)
