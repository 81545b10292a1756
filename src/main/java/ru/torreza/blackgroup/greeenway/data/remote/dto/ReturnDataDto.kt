/*
 * Serializable record with an optional mode, a pending flag, an optional mileage and three
 * optional strings.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to null, or false for
 * pending.
 */
@Serializable
data class ReturnDataDto(
    val mode: String? = null,
    val pending: Boolean = false,
    val mileage: Double? = null,
    val at: String? = null,
    val submittedAt: String? = null,
    val skippedAt: String? = null,
)
