/*
 * Serializable day-span settings; if fields are missing when decoding, maxDays falls back to 1 and
 * warning to null.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MultiDayDto(
    val maxDays: Int = 1,
    val warning: String? = null,
)
