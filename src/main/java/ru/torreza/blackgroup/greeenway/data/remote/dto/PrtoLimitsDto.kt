/*
 * Serializable hour limits; absent fields decode to a three-to-eight hour range.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PrtoLimitsDto(
    val minHours: Int = 3,
    val maxHours: Int = 8
)
