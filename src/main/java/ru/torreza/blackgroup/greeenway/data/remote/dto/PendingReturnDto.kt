/*
 * Serializable record keyed by waybillId; every other field may be absent, with maxPhotos falling
 * back to 4.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PendingReturnDto(
    val waybillId: String,
    val seqNumber: Int? = null,
    val licensePlate: String? = null,
    val closedAt: String? = null,
    val startMileage: Double? = null,
    val maxPhotos: Int = 4,
)
