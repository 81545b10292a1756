/*
 * Describes a window's configured state, current and pending window and address, change-allowed
 * times as raw strings, and limits, decoded through kotlinx.serialization.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent: unset flag false, objects null, limits
 * default-constructed.
 */
@Serializable
data class PrtoWindowDto(
    val configured: Boolean = false,
    val window: PrtoTimeRangeDto? = null,
    val address: PrtoAddressDto? = null,
    val pendingWindow: PrtoPendingWindowDto? = null,
    val pendingAddress: PrtoPendingAddressDto? = null,
    val windowChangeAllowedAt: String? = null,
    val addressChangeAllowedAt: String? = null,
    val limits: PrtoLimitsDto = PrtoLimitsDto()
)
